/*
 * Unpacks a zip archive into the directory that holds it, streaming each entry to disk through one
 * reused buffer. extractZip opens the file and hands the stream to extractEntries, which walks
 * entries in order, creates directories, and skips any entry that would resolve outside the target
 * directory. IO failures are printed and rethrown, and the streams are closed in finally blocks.
 */
package app.integrity;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;

import app.crypto.der.DerReader;
import app.debug.DebugLog;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

public final class ZipExtractor {
    public void extractZip(final File f) throws IOException {
        // Entry names are decoded with the platform default charset, so archives written with
        // another encoding can give different file names.
        final String charsetName = Charset.defaultCharset().name();
        // If f has no parent component this is null, and extractEntries then resolves names
        // against the working directory without the containment check.
        final File parentFile = f.getParentFile();
        FileInputStream is = null;
        try {
            is = new FileInputStream(f);
            this.extractEntries(is, parentFile, charsetName);
        }
        catch (IOException ex) {
            ex.printStackTrace();
            throw ex;
        }
        catch (Exception ex3) {
            ex3.printStackTrace();
        }
        finally {
            if (is != null) {
                try {
                    is.close();
                }
                catch (IOException ex5) {
                    ex5.printStackTrace();
                }
            }
        }
    }
    
    /**
     * Null-tolerant close that prints and swallows any close failure.
     */
    public static void closeInput(final FileInputStream fileInputStream) {
        if (null != fileInputStream) {
            try {
                fileInputStream.close();
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }
    
    public static void closeOutput(final FileOutputStream fileOutputStream) {
        if (null != fileOutputStream) {
            try {
                fileOutputStream.close();
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }
    
    public void extractEntries(final InputStream inputStream, final File targetDir, final String charsetName) throws IOException {
        // The false argument makes names come only from charsetName, ignoring any Unicode extra
        // fields stored in the entries.
        final ZipArchiveInputStream zipArchiveInputStream = new ZipArchiveInputStream(inputStream, charsetName, false);
        BufferedOutputStream bufferedOutputStream = null;
        try {
            final byte[] array = new byte[8192];
            while (true) {
                final ZipArchiveEntry zipArchiveEntry = zipArchiveInputStream.getNextZipEntry();
                if (zipArchiveEntry == null) {
                    break;
                }
                final String name = zipArchiveEntry.getName();
                // With targetDir /data/x, the entry name ../y resolves to /data/y, which lacks the
                // prefix /data/x/ and is skipped; the appended separator also stops a sibling such
                // as /data/xz from passing.
                final File entryFile = new File(targetDir, name);
                // Skip entries whose path would leave the target directory
                if (targetDir != null && !entryFile.getCanonicalPath().startsWith(targetDir.getCanonicalPath() + File.separator)) {
                    continue;
                }
                if (zipArchiveEntry.isDirectory()) {
                    entryFile.mkdirs();
                    new StringBuilder().insert(0, DebugLog.decode("")).append(name).toString();
                    continue;
                }
                try {
                    // Parent directories are created here because archives need not list directory
                    // entries before the files inside them.
                    entryFile.getParentFile().mkdirs();
                    entryFile.createNewFile();
                    bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(entryFile));
                    while (true) {
                        // read returns -1 at the end of the current entry, not of the archive, so
                        // the outer loop then moves to the next entry.
                        final int read = zipArchiveInputStream.read(array);
                        if (read < 0) {
                            break;
                        }
                        bufferedOutputStream.write(array, 0, read);
                    }
                }
                catch (FileNotFoundException ex) {
                    ex.printStackTrace();
                    throw ex;
                }
                catch (IOException ex2) {
                    ex2.printStackTrace();
                    throw ex2;
                }
                finally {
                    // Each entry's output is closed before the next entry begins; an existing file
                    // with the same name is overwritten from the start.
                    if (bufferedOutputStream != null) {
                        bufferedOutputStream.close();
                    }
                }
                new StringBuilder().insert(0, DerReader.unscramble("")).append(name).toString();
            }
        }
        catch (FileNotFoundException ex3) {
            ex3.printStackTrace();
            throw ex3;
        }
        catch (IOException ex4) {
            ex4.printStackTrace();
            throw ex4;
        }
        finally {
            try {
                zipArchiveInputStream.close();
            }
            catch (IOException ex5) {
                ex5.printStackTrace();
            }
        }
    }
}
