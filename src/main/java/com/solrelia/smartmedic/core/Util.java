/*
 * Static helpers for an app that keeps its working files in its files directory. They download
 * files over HTTP into that directory, read and write Properties files there, clear it, and choose
 * a data directory. Each download stores the server's Date header and the HTTP status in shared
 * static fields, which getServerDate and getLastStatus read back, so both values describe the
 * latest download that got that far. initSdk builds the engine with a license key: readLicenseFile
 * takes a hex property or a constant, XORs it with a repeating key and passes the result on. The
 * class also formats compact date strings, checks DNS on a worker thread with a timeout, and
 * verifies bundled files, repairing them and checking once more on failure.
 */
package com.solrelia.smartmedic.core;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.WindowManager;

import app.common.logging.core.Logger;
import app.patch.PatchException;
import app.integrity.DatabaseManager;
import app.integrity.FileVerifier;
import app.integrity.ZipExtractor;

import com.bitdefender.antimalware.BDAVSDK;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public final class Util {

    /**
     * Formatted value of the latest download's Date header; null until some download reaches that
     * step, and unchanged by downloads that fail earlier.
     */
    private static String serverDate;
    /**
     * HTTP status code, as a decimal string, of the latest download that recorded one; null until
     * then.
     */
    private static String lastStatus;
    /**
     * Key bytes XORed with the stored license in readLicenseFile, repeated from the start whenever
     * they run out.
     */
    private static String xorKey = "";

    /**
     * Formats the current device time with the caller's SimpleDateFormat pattern, default locale
     * and time zone; an invalid pattern throws IllegalArgumentException to the caller.
     */
    public static String getFormattedDate(String format) {
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat(format);

        return sdf.format(date);
    }

    /**
     * Works in two passes over the files directory, logging each deletion: first a fixed list of
     * names, then any plain file whose name contains a given substring. The directory is created
     * first so the listing below has a directory to read.
     */
    public static void cleanOldFiles(Context context) {
        File filesDirFile = new File(context.getFilesDir().getAbsolutePath());
        if (!filesDirFile.exists()) {
            filesDirFile.mkdirs();
        }
        // Each of these names is deleted only if it exists, so an absent entry is skipped without
        // error.
        String[] smartMedicFiles = {Logger.decode(""), Logger.decode(""), Logger.decode(""),
                Logger.decode(""), Logger.decode(""), Logger.decode("")};
        for (int i = 0; i < smartMedicFiles.length; i++) {
            String fname = smartMedicFiles[i];
            File f = new File(context.getFilesDir().getAbsolutePath() + File.separator + fname);
            if (f.exists()) {
                Logger.log(Logger.decode(""), Logger.decode("") + fname);
                f.delete();
            }
        }
        // The second pass matches by substring and leaves subdirectories alone, so nested files
        // are never touched.
        File[] files = filesDirFile.listFiles();
        for (File file : files) {
            if (!file.isDirectory() && file.getName().contains(Logger.decode(""))) {
                Logger.log(Logger.decode(""), Logger.decode("") + file.getName());
                file.delete();
            }
        }
    }

    /**
     * Copies in 40 KB chunks until read returns -1, then flushes and closes both streams. Callers
     * must not reuse either stream, and any close they do afterwards is a repeat.
     */
    private static void copyStream(InputStream is, OutputStream os) throws IOException {
        byte[] buf = new byte[40960];
        int counter;
        while ((counter = is.read(buf)) != -1) {
            os.write(buf, 0, counter);
        }
        os.flush();
        os.close();
        is.close();
    }

    /**
     * Fetches link + filename with Apache HttpClient (3 s connect, 7 s socket timeout) into files
     * dir + outputName. Returns the file on success, and also when the response has no body.
     * Returns null on a length mismatch, a 404, or any caught exception.
     */
    public static File downloadFileWithClient(Context context, String link, String filename, String outputName) {
        String serverURL=link+filename;
        BufferedInputStream bis = null;
        File outfile = null;
        FileOutputStream fos = null;

        try {
            String dir = context.getFilesDir().getAbsolutePath() + "";
            if (Constants.debug) {
                Log.d(Logger.decode(""), Logger.decode("") + dir);
            }
            File file = new File(dir);
            file.mkdirs();
            if (Constants.debug) {
                Log.d(Logger.decode(""), Logger.decode("") + file.getAbsolutePath());
            }
            // The name is joined to the directory path with no separator, so it must begin with
            // one to land inside the directory; otherwise the result is a sibling path.
            outputName = dir + outputName;
            outfile = new File(outputName);
            HttpClient client = new DefaultHttpClient();
            HttpParams params = client.getParams();
            HttpConnectionParams.setConnectionTimeout(params, 3000);
            HttpConnectionParams.setSoTimeout(params, 7000);
            HttpGet request = new HttpGet(serverURL);
            HttpResponse response = client.execute(request);
            if (Constants.debug) {
                Log.d(Logger.decode(""), Logger.decode("") + response);
            }
            // get server date from headers
            final Date responseDate = new Date((response.getHeaders(Logger.decode(""))[0]).getValue());
            SimpleDateFormat sfd = new SimpleDateFormat(Logger.decode(""));
            setServerDate(sfd.format(responseDate));
            HttpEntity entity = response.getEntity();
            if (Constants.debug) {
                Log.d(Logger.decode(""), Logger.decode("") + response.getStatusLine().getStatusCode());
            }
            // The status is stored before the body is read, so a 404 or a short body still updates
            // lastStatus even though the method returns null.
            setLastStatus(Integer.toString(response.getStatusLine().getStatusCode()));
            if (entity == null) {
                return outfile;
            }
            int filesize = 0;
            byte[] buffer = new byte[1024];
            int readbytes;
            bis = new BufferedInputStream(entity.getContent());
            fos = new FileOutputStream(outfile);
            // The loop stops when read returns -1 at end of stream; filesize counts the bytes
            // written so it can be compared with the declared length.
            while ((readbytes = bis.read(buffer)) > 0) {
                fos.write(buffer, 0, readbytes);
                fos.flush();
                filesize += readbytes;
            }
            fos.close();
            bis.close();
            if (Constants.debug) {
                Log.d(Logger.decode(""), Logger.decode("") + entity.getContentLength());
            }
            if (Constants.debug) {
                Log.d(Logger.decode(""), Logger.decode("") + filesize);
            }
            // getContentLength is -1 when the server sent no length, so the size check applies
            // only to a declared length. Example: Content-Length 5000 with 4096 bytes received
            // gives null, and the partial file stays on disk.
            if ((entity.getContentLength() >= 0 && filesize != entity.getContentLength()) || response.getStatusLine().getStatusCode() == 404) {
                try {
                    // Both streams were already closed just above, so these closes repeat that
                    // work.
                    fos.close();
                    bis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }
            return outfile;
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (java.lang.IllegalStateException | ArrayIndexOutOfBoundsException | IllegalArgumentException e) {
            e.printStackTrace();
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
                if (bis != null) {
                    bis.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Same contract as downloadFileWithClient, but uses HttpURLConnection wrapped by Firebase
     * Performance instrumentation. Only a 3 s connect timeout is set; the read timeout stays at
     * its default of 0, which waits without limit. Any Exception leads to null.
     */
    public static File downloadFile(Context context, String link, String filename, String outputName) {
        File outfile = null;
        BufferedInputStream in = null;
        FileOutputStream fout = null;
        try {
            String dir = context.getFilesDir().getAbsolutePath() + "";
            File file = new File(dir);
            file.mkdirs();
            outputName = dir + outputName;
            URL url = new URL(link + filename);
            HttpURLConnection urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            urlConnection.setRequestMethod(Logger.decode(""));
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            // set default connection timeout
            urlConnection.setConnectTimeout(3000);

            // Only for HTTPS links that contain a given substring, this installs a socket factory
            // from an SSLContext of a named protocol. Passing null to init means the platform's
            // default key managers, trust managers and SecureRandom. If this fails, the error is
            // logged and the connection keeps its default factory.
            if (urlConnection instanceof HttpsURLConnection && link.contains(Logger.decode(""))) {
                try {
                    SSLContext sslContext = SSLContext.getInstance(Logger.decode(""));
                    sslContext.init(null, null, null);
                    SSLSocketFactory sf = sslContext.getSocketFactory();
                    ((HttpsURLConnection) urlConnection).setSSLSocketFactory(sf);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            // Reading a header sends the request, so the connection is opened here. A missing
            // header gives null, new Date(null) throws, and the outer catch returns null.
            String timestamp = urlConnection.getHeaderField(Logger.decode(""));
            SimpleDateFormat sfd = new SimpleDateFormat(Logger.decode(""));
            setServerDate(sfd.format(new Date(timestamp)));
            int filesize = 0;
            byte[] buffer = new byte[1024];
            int readbytes;
            // The output file is created before the body stream is opened. getInputStream throws
            // for error statuses such as 404, which leaves an empty file and returns null.
            outfile = new File(outputName);
            fout = new FileOutputStream(outfile);
            in = new BufferedInputStream(urlConnection.getInputStream());
            while ((readbytes = in.read(buffer)) > 0) {
                fout.write(buffer, 0, readbytes);
                fout.flush();
                filesize += readbytes;
                // Progress is reported only when rootCheckEnabled is on and the link contains one
                // of two substrings. Each read of up to 1 KB passes the running byte count and the
                // declared length, or -1 if unknown.
                if (Constants.rootCheckEnabled) {
                    if ((link.contains(Logger.decode(""))) || (link.contains(Logger.decode("")))) {
                        SmartMedicUpdaterImpl.onDownloadProgress("", filesize, urlConnection.getContentLength());
                    }
                }

            }

            if (Constants.debug) {
                Log.d(Logger.decode(""), Logger.decode("") + urlConnection.getResponseCode());
            }
            // Unlike the client version, the status is stored only after the body has been read in
            // full, so a failed read leaves the previous lastStatus in place.
            setLastStatus(Integer.toString(urlConnection.getResponseCode()));
            fout.close();
            in.close();
            // Same -1 rule as above: a mismatch is checked only when the server declared a length.
            if ((urlConnection.getContentLength() >= 0 && filesize != urlConnection.getContentLength()) || urlConnection.getResponseCode() == 404) {
                try {
                    fout.close();
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }
            return outfile;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fout != null) {
                    fout.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Reads the license from filesDir plus a fixed suffix, then gives filesDir, ref and that key
     * to the new engine, in that order. PatchException is not caught here.
     */
    public static BDAVSDK initSdk(Context context, String filesDir, String ref) throws PatchException {
        // initialize the engine
        BDAVSDK vbav = new BDAVSDK();
        // retrieve licence key from file
        final String licenseFile = filesDir + Logger.decode("");
        String licenseKey = Util.readLicenseFile(licenseFile);
        vbav.c(filesDir, ref, licenseKey);
        return vbav;
    }

    /**
     * Deletes only plain files at the top level and keeps subdirectories and their contents. A
     * missing directory is created first, so afterwards the path always exists.
     */
    public static void clearDirectory(String directoryPath) {
        File directory = new File(directoryPath);
        if (!directory.exists()) {
            directory.mkdirs();
        }
        File[] files = directory.listFiles();

        for (File file : files) {
            if (!file.isDirectory()) {
                file.delete();
            }
        }
    }

    public static void setServerDate(String serverDate) {
        Util.serverDate = serverDate;
    }

    /**
     * May come from an earlier download than getLastStatus, because the two are updated at
     * different steps and on different failure paths.
     */
    public static String getServerDate() {
        return serverDate;
    }

    public static void setLastStatus(String lastStatus) {
        Util.lastStatus = lastStatus;
    }

    public static String getLastStatus() {
        return lastStatus;
    }

    public static String getSiteId() {
        return Constants.site_id;
    }

    /**
     * Same as getFormattedDate, but with a fixed pattern.
     */
    public static String getTimestamp() {
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat(Logger.decode(""));

        return sdf.format(date);
    }

    /**
     * Merges map into the file dir + prefs + suffix. The existing file is loaded first, so keys
     * not in map survive and keys in map overwrite. Values must be Strings; any other type throws
     * ClassCastException, which is not caught here.
     */
    public static void saveProperties(Context context, String prefs, Map map) {
        String dir = context.getFilesDir().getAbsolutePath() + "";
        File file = new File(dir);
        file.mkdirs();
        String filename = dir + prefs + Logger.decode("");
        File file_prefs = new File(filename);

        FileInputStream fis = null;
        FileOutputStream fos = null;

        Properties properties = new Properties();
        try {
            if (file_prefs.exists()) {
                fis = new FileInputStream(filename);
                properties.load(fis);
            }
            // The whole file is rewritten after each entry, so n entries cause n writes and the
            // last one holds them all. An empty map writes nothing and does not create the file.
            Object[] keys = map.keySet().toArray();
            for (int ix = 0; ix < map.size(); ix++) {
                properties.setProperty(keys[ix].toString(), (String) map.get(keys[ix].toString()));
                fos = new FileOutputStream(filename);
                try {
                    properties.store(fos, "");
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // Closes each stream as soon as it is written; the outer finally closes the
                    // last one again.
                    ZipExtractor.closeOutput(fos);
                }
            }
            // After every save, whether or not anything was written, a file named from the site id
            // plus a suffix is removed.
            File swap_file = new File(dir + getSiteId() + Logger.decode(""));
            if (swap_file.exists()) {
                swap_file.delete();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
                if (fos != null) {
                    fos.close();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Returns the Properties (itself a Map) from dir + prefs + suffix. It is empty when the file
     * is missing, and is never null. Load errors are logged, and whatever was read before the
     * error is kept.
     */
    public static Map loadProperties(Context context, String prefs) {
        String dir = context.getFilesDir().getAbsolutePath() + "";
        File file = new File(dir);
        file.mkdirs();
        String filename = dir + prefs + Logger.decode("");
        Properties properties = new Properties();

        FileInputStream fis = null;
        try {
            if (new File(filename).exists()) {
                fis = new FileInputStream(filename);
                properties.load(fis);
            } else {
                Logger.log(Logger.decode(""), filename + Logger.decode(""));
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (Exception e) {
            }
        }
        return properties;
    }

    /**
     * Unlike its neighbours, this opens filename exactly as given instead of joining it to the
     * files directory; that directory is only created. Returns null when the file or the key is
     * missing.
     */
    public static String readProperty(Context context, String filename, String prop) {
        String dir = context.getFilesDir().getAbsolutePath() + "";
        File file = new File(dir);
        file.mkdirs();

        FileInputStream fis = null;
        Properties properties = new Properties();
        try {
            fis = new FileInputStream(filename);
            properties.load(fis);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (Exception e) {
            }
        }
        return properties.getProperty(prop);
    }

    /**
     * Replaces the whole file at filename + suffix with one fixed-key property. mkdirs runs on the
     * bare path, so that path becomes a directory and the properties file is written beside it
     * under the suffixed name. A null property throws inside setProperty; that is caught, so
     * nothing is written.
     */
    public static void saveSingleProperty(String filename, String property) {
        File file = new File(filename);
        file.mkdirs();
        filename = filename + Logger.decode("");
        Logger.log(Logger.decode(""), Logger.decode("") + filename);

        FileOutputStream fos = null;

        Properties properties = new Properties();
        try {
            Map map = new HashMap();
            map.put(Logger.decode(""), property);
            Object[] keys = map.keySet().toArray();
            // The map always holds exactly one entry, so this body runs once.
            for (int ix = 0; ix < map.size(); ix++) {
                properties.setProperty(keys[ix].toString(), (String) map.get(keys[ix].toString()));
                fos = new FileOutputStream(filename);
                try {
                    properties.store(fos, "");
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    ZipExtractor.closeOutput(fos);
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (Exception e) {
            }
        }
        // Logs whether the suffixed file now exists, which is the only visible sign of success or
        // failure.
        Logger.log(Logger.decode(""), Logger.decode("") + (new File(filename).exists()));
    }

    /**
     * Loads a properties document from COM_DOWNLOAD_URL + suffix and saves one value from it, or
     * dual_license if it is absent, through saveSingleProperty. It is skipped when the URL
     * contains a given substring and a given host doesn't resolve in time. Every failure is
     * swallowed and leaves any earlier saved file as it was.
     */
    public static void fetchRemoteConfig(String filesDir) {
        if (Constants.COM_DOWNLOAD_URL.contains(Logger.decode("")) && (!Util.isHostResolvable(Logger.decode("")))) {
            return;
        }
        String serverUrl = Constants.COM_DOWNLOAD_URL + Logger.decode("");

        Properties properties = new Properties();
        BufferedInputStream in = null;
        // retrieve licence key from the server
        try {
            URL server_url = new URL(serverUrl);

            HttpURLConnection urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(server_url.openConnection());
            urlConnection.setRequestMethod(Logger.decode(""));
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            // set default connection timeout
            urlConnection.setConnectTimeout(3000);
            if (urlConnection instanceof HttpsURLConnection) {
                if (serverUrl.contains(Logger.decode(""))) {
                    try {
                        SSLContext sslContext = SSLContext.getInstance(Logger.decode(""));
                        sslContext.init(null, null, null);
                        SSLSocketFactory sf = sslContext.getSocketFactory();
                        ((HttpsURLConnection) urlConnection).setSSLSocketFactory(sf);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }

            in = new BufferedInputStream(urlConnection.getInputStream());
            // Properties.load reads key=value lines in ISO 8859-1. An error status has already
            // made getInputStream throw, so nothing is saved in that case.
            properties.load(in);
            String license_commercial = properties.getProperty(Logger.decode(""));
            Logger.log(Logger.decode(""), Logger.decode("") + (license_commercial != null));
            if (license_commercial == null) {
                license_commercial = Constants.dual_license;
            }
            Logger.log(Logger.decode(""), Logger.decode("") + (license_commercial != null));
            // filesDir is passed as the base path, so the value ends up at filesDir + suffix,
            // following saveSingleProperty's path rules.
            saveSingleProperty(filesDir, license_commercial);
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException ex) {
                if (Constants.debug) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Resolves host on a new thread and waits testDNS_join_time ms, or without limit when that
     * value is below 1. Returns true only if an address was set by then. Example: with a 2000 ms
     * limit and a 5 s lookup, it returns false and the thread finishes later, its result ignored.
     */
    public static boolean isHostResolvable(String host) {
        try {
            final DNSResolver dnsResolver = new DNSResolver(host);
            final Thread t = new Thread(dnsResolver);
            t.start();
            if (Constants.testDNS_join_time < 1) {
                t.join();
            } else {
                t.join(Constants.testDNS_join_time);
            }
            InetAddress inetAddress = dnsResolver.getAddress();
            if (inetAddress != null) {
                return true;
            }
        } catch (Exception | OutOfMemoryError ex) {
            // any failure counts as not resolvable
        }
        return false;
    }

    /**
     * Carries one lookup result from the worker thread to the waiting thread. Both accessors are
     * synchronized, so the value written by run is visible to the thread that reads it.
     */
    public static final class DNSResolver implements Runnable {

        private String host;
        private InetAddress address = null;

        public DNSResolver(String host) {
            this.host = host;
        }

        public synchronized InetAddress getAddress() {
            return address;
        }

        public synchronized void setAddress(InetAddress address) {
            this.address = address;
        }

        @Override
        public void run() {
            try {
                // On UnknownHostException the address stays null, which isHostResolvable treats as
                // not resolvable.
                setAddress(InetAddress.getByName(host));
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Tries up to four base paths in order: one built from the package name, the files dir with a
     * segment removed, the native library dir, and a fixed path. It moves on whenever a marker
     * entry under the current path is missing. The last candidate is returned even if its marker
     * is absent; that check is only logged.
     */
    public static String resolveDataDir(Context context) {
        String tmpDir = Logger.decode("") + context.getPackageName() + Logger.decode("");
        File dirFile = new File(tmpDir + Logger.decode(""));
        Logger.log(Logger.decode(""), tmpDir + Logger.decode("") + dirFile.exists());
        if (!dirFile.exists())
        {
            // String.replace removes every occurrence of the segment, not just the first.
            tmpDir = context.getFilesDir().getAbsolutePath().replace(Logger.decode(""), "") + Logger.decode("");
            dirFile = new File(tmpDir + Logger.decode(""));
            Logger.log(Logger.decode(""), tmpDir + Logger.decode("") + dirFile.exists());
        }
        if (!dirFile.exists()) {
            tmpDir = getNativeLibDir(context);
            dirFile = new File(tmpDir + Logger.decode(""));
            Logger.log(Logger.decode(""), tmpDir + Logger.decode("") + dirFile.exists());
        }
        if (!dirFile.exists()) {
            tmpDir = Logger.decode("");
            File lastDirFile = new File(tmpDir + Logger.decode(""));
            Logger.log(Logger.decode(""), tmpDir + Logger.decode("") + lastDirFile.exists());
        }
        Logger.log(Logger.decode(""), Logger.decode("") + tmpDir);
        return tmpDir;
    }

    /**
     * Picks an encoded value based on whether database files exist, or else on substrings of
     * Build.CPU_ABI, the primary ABI, and returns it decoded. When no ABI branch matches, the
     * initial value is decoded.
     */
    public static String getCpuArch(Context context) {
        String arch = "";
        if (DatabaseManager.hasDatabaseFiles(context)) {
            arch = "";
        } else {
            String abi = Build.CPU_ABI;
            if (abi.contains(Logger.decode(""))) {
                arch = "";
            } else if (abi.contains(Logger.decode(""))) {
                arch = "";
            }
        }
        return Logger.decode(arch);
    }

    /**
     * Splits a yyyyMMdd-style string at positions 4 and 6 with a separator. Example: "12345678"
     * gives "1234", sep, "56", sep, "78". Null or empty gives "". Input shorter than 8 throws
     * StringIndexOutOfBoundsException, and characters past 8 are dropped.
     */
    public static String formatDateDashes(String Ymd) {
        if ((Ymd == null) || "".equals(Ymd)) {
            return "";
        }
        return Ymd.substring(0, 4) + Logger.decode("") + Ymd.substring(4, 6) + Logger.decode("") + Ymd.substring(6, 8);
    }

    /**
     * Two regex removals applied in sequence; the second works on the output of the first, and the
     * patterns come from Logger.decode.
     */
    public static String removeMatches(String s) {
        return s.replaceAll(Logger.decode(""), "").replaceAll(Logger.decode(""), "");
    }

    /**
     * Expects at least 12 characters: year 0-3, month 4-5, day 6-7, 24-hour hour 8-9, minute
     * 10-11, and anything from 12 on is copied as is. The marker goes before the hour. Example:
     * "13" gives the >11 marker and 1; "00" gives the other marker and 12; "12" gives the >11
     * marker and 12; "09" gives 9, without padding. A non-numeric hour throws
     * NumberFormatException.
     */
    public static String formatTime12h(String s) {
        StringBuffer stringBuffer = new StringBuffer(s.substring(0, 4));
        stringBuffer.append(Logger.decode("")).append(s.substring(4, 6)).append(Logger.decode("")).append(s.substring(6, 8));
        stringBuffer.append(Logger.decode(""));
        int hour = Integer.parseInt(s.substring(8, 10));
        stringBuffer.append((hour > 11) ? Logger.decode("") : Logger.decode(""));
        hour = (hour > 11) ? hour - 12 : hour;
        hour = (hour == 0) ? 12 : hour;
        stringBuffer.append(hour).append(Logger.decode("")).append(s.substring(10, 12)).append(Logger.decode("")).append(s.substring(12));
        return stringBuffer.toString();
    }

    /**
     * Joins the lines with no separators, so line breaks vanish: "a\nb" reads as "ab". Bytes are
     * decoded with the platform default charset.
     */
    public static String readFileText(File file) throws IOException {
        InputStream fis = new FileInputStream(file);
        BufferedReader br = new BufferedReader(new InputStreamReader(fis));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = br.readLine()) != null) {
            sb.append(line);
        }
        br.close();
        return sb.toString();
    }

    // returns the value at the index of the first matching key, or "" if none matches
    public static String lookupValue(String[] values, String[] keys, String key) {
        int index = -1;
        for (int i = 0; i < keys.length; i++) {
            if (keys[i].equals(key)) {
                index = i;
                break;
            }
        }
        if (index < 0) {
            return "";
        }
        // keys and values are parallel arrays; a match at an index beyond values.length throws
        // ArrayIndexOutOfBoundsException, and a null entry in keys throws NullPointerException
        // when it is reached.
        return values[index];
    }

    public static String getNativeLibDir(Context context) {
        return context.getApplicationContext().getApplicationInfo().nativeLibraryDir + "";
    }

    public static String getLicenseKey() {
        return Constants.license_key;
    }

    /**
     * Result length equals a.length, with b reused from the start as needed. After the last key
     * byte, j is set to -1 so the loop's j++ brings it back to 0. Example: with a of length 5 and
     * b of length 2, the key indices used are 0,1,0,1,0.
     */
    public static byte[] xorBytes(byte[] a, byte[] b) {
        final int bLen = a.length;
        final int keyLen = b.length;
        int i;
        int j;
        byte[] c = new byte[bLen];
        for (i = 0, j = 0; i < bLen; i++, j++) {
            c[i] = (byte) (a[i] ^ b[j]);
            j = (j >= keyLen - 1) ? -1 : j;
        }
        return c;
    }

    /**
     * Hex from a property in licenseFile + suffix, or dual_license when the file or property is
     * missing, becomes a BigInteger. Its bytes are XORed with xorKey, turned into a
     * default-charset String and trimmed. An I/O error returns "". Invalid hex throws
     * NumberFormatException, which is not caught.
     */
    public static String readLicenseFile(String licenseFile) {
        String lic = "";
        String licensePath = licenseFile + Logger.decode("");
        File f = new File(licensePath);
        Logger.log(Logger.decode(""), Logger.decode("") + f.exists());
        if (f.exists()) {
            Properties properties = null;
            try {
                properties = new Properties();
                FileInputStream inputStream = new FileInputStream(licensePath);
                properties.load(inputStream);
                String hex_key_commercial = properties.getProperty(Logger.decode(""));
                Logger.log(Logger.decode(""), Logger.decode("") + (hex_key_commercial != null));
                if (hex_key_commercial == null) {
                    hex_key_commercial = Constants.dual_license;
                }
                final BigInteger bigLicense = new BigInteger(hex_key_commercial, 16);
                // toByteArray gives the minimal two's-complement form. Leading zero bytes are
                // dropped, and a 0x00 byte is added when the top bit is set; for example, hex
                // "80AB" gives 00 80 AB. The key lines up from that first byte.
                final byte[] xoredBytes = bigLicense.toByteArray();
                final byte[] key = xorKey.getBytes();
                final byte[] actual = Util.xorBytes(xoredBytes, key);
                lic = new String(actual).trim();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            final BigInteger bigLicense = new BigInteger(Constants.dual_license, 16);
            final byte[] xoredBytes = bigLicense.toByteArray();
            final byte[] key = xorKey.getBytes();
            final byte[] actual = Util.xorBytes(xoredBytes, key);
            lic = new String(actual).trim();
        }
        return lic;
    }

    /**
     * Appends fileSrc to the end of fileDest, creating fileDest if it is missing. If either file
     * fails to open, the method returns quietly. A copy error is logged and any part already
     * appended stays.
     */
    public static void appendFile(File fileSrc, File fileDest) {
        FileInputStream fisIn = null;
        FileOutputStream fosOut = null;
        try {
            fisIn = new FileInputStream(fileSrc);
            fosOut = new FileOutputStream(fileDest, true);
        } catch (IOException e) {
            ZipExtractor.closeInput(fisIn);
            return;
        }
        try {
            copyStream(fisIn, fosOut);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            ZipExtractor.closeInput(fisIn);
            ZipExtractor.closeOutput(fosOut);
        }
    }

    /**
     * Null-tolerant close that logs instead of throwing; closeFileOutput below does the same for
     * output streams.
     */
    public static void closeFileInput(FileInputStream fis) {
        if (fis != null) {
            try {
                fis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static void closeFileOutput(FileOutputStream fos) {
        if (fos != null) {
            try {
                fos.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * FLAG_SECURE keeps the window's content out of screenshots and shows it blank on non-secure
     * displays.
     */
    public static void setSecureFlag(Activity activity) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }

    /**
     * Stores the flag as "true" or "false" under a fixed key, as a String, because the map readers
     * here cast values to String.
     */
    public static void putBoolean(Map map, boolean bool) {
        map.put(Logger.decode(""), String.valueOf(bool));
    }

    /**
     * Returns true without checking when checkChecksum is false. Otherwise it verifies once; if
     * that fails, it makes a file owner-writable, extracts a resource again, resets the database
     * and verifies a second time. It returns that second result, and any exception on either
     * attempt counts as false.
     */
    public static boolean ensureFilesValid(Context ctx, boolean checkChecksum) {
        boolean result = false;
        if (!checkChecksum) {
            return true;
        }
        try {
            result = FileVerifier.verifyDefaultFiles(ctx, checkChecksum);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        Logger.log(Logger.decode(""), Logger.decode("") + result);

        // retry and return result even if failed second time
        if (result) {
            return result;
        }
        try {
            Logger.log(Logger.decode(""), Logger.decode(""));
            String dataDir = ctx.getFilesDir().getAbsolutePath() + "";
            File file = new File(dataDir + Logger.decode(""));
            if (file.exists() && !file.canWrite()) {
                file.setWritable(true, true);
            }
            // Extraction comes before the reset and the second verification, so that verification
            // sees the freshly extracted files.
            DatabaseManager.extractResource(ctx, Logger.decode(""));
            DatabaseManager.resetDatabase(ctx);
            result = FileVerifier.verifyDefaultFiles(ctx, checkChecksum);
        } catch (Exception ex) {
        }

        Logger.log(Logger.decode(""), Logger.decode("") + result);
        return result;
    }

    /**
     * Same check as below, with a fixed key.
     */
    public static boolean isFlagSet(Map map) {
        return isFlagSet(map, Logger.decode(""));
    }

    /**
     * True only when the value equals a fixed string, ignoring case. A missing key gives false,
     * and a value that isn't a String throws ClassCastException.
     */
    public static boolean isFlagSet(Map map, String key) {
        String str = (String) map.get(key);
        if (str == null) {
            return false;
        }
        if ((Logger.decode("")).equalsIgnoreCase(str)) {
            return true;
        }

        return false;
    }

    /**
     * Passes through whatever SmartMedicJni.getMasterKey returns, with no copying or checking
     * here.
     */
    public static byte[] getMasterKey() {
        return SmartMedicJni.getMasterKey();
    }
}
