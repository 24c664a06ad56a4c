/*
 * Checks files under the app's files directory by hashing them and testing each hash against a
 * detached signature file. verifyFiles and verifyDefaultFiles build the hashed and signature
 * paths, first require one fixed file's whole-file digest to match an expected value, then call
 * computeDigests to fill digests in the same order as paths. They then pass each entry to
 * checkSignature with the hex-decoded contents of the signature file at the same index.
 * checkSignature tries an RSA key built from constants and, when that fails or cannot run, a
 * public key read from a stored certificate; any mismatch or unreadable signature file makes the
 * static verifier return false.
 */
package app.integrity;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import app.crypto.der.DerCertificate;
import app.crypto.der.DerIntegerPair;
import app.crypto.der.DerParseException;
import app.crypto.der.HexUtil;
import app.crypto.der.ModularArithmetic;
import app.crypto.der.Verifier;
import app.text.StringUtils;

import app.util.Logger;

import com.solrelia.smartmedic.core.Constants;
import com.solrelia.smartmedic.core.Util;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;

public final class FileVerifier
{
    /**
     * Hex digests parallel to paths, one per index; null until computeDigests runs, and an entry
     * is empty when its file is missing or could not be hashed.
     */
    public String[] digests;
    /**
     * Files to hash, in the order whose indices the static verifiers pair with their
     * signature-file arrays.
     */
    public String[] paths;
    
    /**
     * Returns 0 when either check accepts and a nonzero value otherwise; the signed message is the
     * bytes of the digest string itself, not the raw hash. signatures must hold at least 256 bytes
     * or the first copy throws before any check runs; a 512-byte input carries two signatures,
     * bytes 0 to 255 for the certificate fallback and bytes 256 to 511 for the RSA check.
     */
    public int checkSignature(final String digest, final byte[] signatures, final Context context) {
        int result = 0;
        final StringBuilder sb = new StringBuilder();
        final String filesPath = context.getFilesDir().getAbsolutePath();
        // The certificate path is the files directory joined with a fixed name; it is only opened
        // in the fallback below.
        final String certificatePath = StringUtils.newBuilderInsert(0, sb.insert(0, filesPath).append("").toString()).append(ModularArithmetic.unscramble("")).toString();
        final byte[] signature = new byte[256];
        final byte[] secondSignature = new byte[256];
        System.arraycopy(signatures, 0, signature, 0, 256);
        // For any length other than 512 secondSignature stays all zeros, but it is then never used
        // because the RSA branch needs the same length.
        if (signatures.length == 512) {
            System.arraycopy(signatures, 256, secondSignature, 0, 256);
        }
        try {
            // The RSA path needs both a two-part input and API level N or later; otherwise result
            // is set to -1 so the certificate fallback runs.
            if (signatures.length == 512 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Modulus and exponent are parsed from hexadecimal strings (radix 16).
                final RSAPublicKey rsaPublicKey = (RSAPublicKey)KeyFactory.getInstance(Logger.decode("")).generatePublic(new RSAPublicKeySpec(new BigInteger(Logger.decode(""), 16), new BigInteger(ModularArithmetic.unscramble(""), 16)));
                final Signature instance = Signature.getInstance(ModularArithmetic.unscramble(""));
                instance.initVerify(rsaPublicKey);
                instance.update(digest.getBytes());
                if (!instance.verify(secondSignature)) {
                    result = -1;
                }
            }
            else {
                result = -1;
            }
        }
        catch (Exception ex) {
            // Any failure in key creation or verification counts as a failed check instead of
            // escaping the method.
            ex.printStackTrace();
            result = -1;
        }
        // Fall back to the stored certificate when the RSA check failed or was not possible
        if (result != 0) {
            final File file = new File(certificatePath);
            FileInputStream in = null;
            try {
                in = new FileInputStream(file);
            }
            catch (FileNotFoundException ex2) {
                ex2.printStackTrace();
                // Without the certificate file there is nothing to fall back to, so the -1 already
                // set is returned.
                return result;
            }
            final DataInputStream dataInputStream = new DataInputStream(in);
            // The buffer is sized from the file length cast to int, so the whole certificate is
            // read in one readFully call.
            final byte[] certificate = new byte[(int)file.length()];
            try {
                dataInputStream.readFully(certificate);
            }
            catch (IOException ex3) {
                ex3.printStackTrace();
            }
            try {
                dataInputStream.close();
            }
            catch (IOException ex4) {
                ex4.printStackTrace();
            }
            try {
                // Verifier.verify's return value replaces result directly, so its 0 means
                // accepted; a DerParseException leaves result at -1.
                result = new Verifier().verify(new DerIntegerPair(new DerCertificate(certificate).publicKey), digest.getBytes(), signature);
            }
            catch (DerParseException ex5) {
                ex5.printStackTrace();
            }
        }
        return result;
    }
    
    /**
     * Fills digests entry by entry from paths and always returns true; failures show only as empty
     * strings in digests. Files up to 122880 bytes are hashed in full, and longer ones only from a
     * head, middle and tail window of 40960 bytes each, so bytes outside those windows never reach
     * the digest.
     */
    public boolean computeDigests() {
        // A fresh array replaces any earlier result on every call.
        this.digests = new String[this.paths.length];
        for (int i = 0; i < this.paths.length; ++i) {
            final File file = new File(this.paths[i]);
            String s = "";
            if (file.exists()) {
                FileInputStream in;
                try {
                    in = new FileInputStream(file);
                }
                catch (FileNotFoundException ex) {
                    ex.printStackTrace();
                    in = null;
                }
                if (in != null) {
                    final byte[] array = new byte[40960];
                    try {
                        final MessageDigest instance = MessageDigest.getInstance(ModularArithmetic.unscramble(""));
                        // 122880 is exactly three 40960-byte windows, so a file of that size or
                        // smaller is simply read to the end.
                        if (file.length() <= 122880L) {
                            while (true) {
                                final int read = in.read(array);
                                if (read == -1) {
                                    break;
                                }
                                instance.update(array, 0, read);
                            }
                        }
                        else {
                            // Large files are hashed from three 40 KiB samples instead of in full
                            int headWanted = 40960;
                            int headFilled = 0;
                            while (true) {
                                // read may return fewer bytes than asked, so the loop keeps
                                // reading into the rest of the buffer until all 40960 are filled;
                                // if end of file comes first, the partial window is never added to
                                // the digest.
                                final int headRead = in.read(array, headFilled, headWanted);
                                if (headRead == -1) {
                                    break;
                                }
                                headFilled += headRead;
                                if (headFilled == 40960) {
                                    instance.update(array, 0, headFilled);
                                }
                                if (headFilled == 40960) {
                                    break;
                                }
                                headWanted = 40960 - headFilled;
                            }
                            // The cast applies to the length before the division; for a
                            // 1000000-byte file this gives 500000 - 20480 = 479520, skipped from
                            // the position after the head window, so the middle window starts at
                            // byte 520480.
                            final int middleSkip = (int)file.length() / 2 - 20480;
                            in.skip(middleSkip);
                            int middleWanted = 40960;
                            int middleFilled = 0;
                            while (true) {
                                // Same refill loop as the head window, reusing the buffer from
                                // offset 0.
                                final int middleRead = in.read(array, middleFilled, middleWanted);
                                if (middleRead == -1) {
                                    break;
                                }
                                middleFilled += middleRead;
                                if (middleFilled == 40960) {
                                    instance.update(array, 0, middleFilled);
                                }
                                if (middleFilled == 40960) {
                                    break;
                                }
                                middleWanted = 40960 - middleFilled;
                            }
                            // The skip is the length minus everything consumed so far minus one
                            // window, so the tail window is the file's last 40960 bytes; for
                            // 1000000 bytes it is 1000000 - 520480 - 81920 = 397600, landing at
                            // byte 959040.
                            in.skip((int)(file.length() - (middleSkip + 40960L) - 81920L));
                            int tailWanted = 40960;
                            int tailFilled = 0;
                            while (true) {
                                final int tailRead = in.read(array, tailFilled, tailWanted);
                                if (tailRead == -1) {
                                    break;
                                }
                                tailFilled += tailRead;
                                if (tailFilled == 40960) {
                                    instance.update(array, 0, tailFilled);
                                }
                                if (tailFilled == 40960) {
                                    break;
                                }
                                tailWanted = 40960 - tailFilled;
                            }
                        }
                        // digest() returns and resets the hash; the hex string is only stored if
                        // every read above finished without an IOException.
                        s = HexUtil.toHex(instance.digest());
                    }
                    catch (IOException ex) {
                        ex.printStackTrace();
                    }
                    catch (NoSuchAlgorithmException ex2) {
                        ex2.printStackTrace();
                    }
                    finally {
                        // The stream is closed in every outcome, including a missing digest
                        // algorithm.
                        Util.closeFileInput(in);
                    }
                }
            }
            this.digests[i] = new String(s);
        }
        return true;
    }
    
    /**
     * Keeps the caller's array reference; digests stays null until computeDigests runs.
     */
    public FileVerifier(final String[] paths) {
        this.paths = paths;
    }
    
    /**
     * Returns true only when the gate file matches its expected digest and every hashed file
     * passes checkSignature. b picks files with signatureFiles, otherwise otherFiles with
     * otherSignatureFiles; version is part of the second hashed path in both sets and of the
     * second signature path in the other set.
     */
    public static boolean verifyFiles(final Context context, final String version, final boolean b) {
        final StringBuilder sb = new StringBuilder();
        final String filesDir = context.getFilesDir().getAbsolutePath();
        final String basePath = sb.insert(0, filesDir).append("").toString();
        String s;
        // The ABI test only chooses the suffix s placed in the second path of signatureFiles.
        if (Build.CPU_ABI.contains(Logger.decode(""))) {
            s = ModularArithmetic.unscramble("");
        }
        else {
            s = "";
        }
        final String[] files = { StringUtils.newBuilderInsert(0, basePath).append(Logger.decode("")).toString(), StringUtils.newBuilderInsert(0, basePath).append(ModularArithmetic.unscramble("")).append(version).append(Logger.decode("")).toString() };
        final String[] signatureFiles = { StringUtils.newBuilderInsert(0, basePath).append(ModularArithmetic.unscramble("")).toString(), StringUtils.newBuilderInsert(0, basePath).append(Logger.decode("")).append(s).append(ModularArithmetic.unscramble("")).toString() };
        final String[] otherFiles = { StringUtils.newBuilderInsert(0, basePath).append(Logger.decode("")).toString(), StringUtils.newBuilderInsert(0, basePath).append(ModularArithmetic.unscramble("")).append(version).append(Logger.decode("")).toString() };
        final String[] otherSignatureFiles = { StringUtils.newBuilderInsert(0, basePath).append(ModularArithmetic.unscramble("")).toString(), StringUtils.newBuilderInsert(0, basePath).append(Logger.decode("")).append(version).append(ModularArithmetic.unscramble("")).toString() };
        FileVerifier fileVerifier;
        if (b) {
            fileVerifier = new FileVerifier(files);
        }
        else {
            fileVerifier = new FileVerifier(otherFiles);
        }
        // Gate check: the whole-file digest is compared case-insensitively, so the hex letter case
        // produced by HexUtil does not matter.
        if (!fileVerifier.computeFileDigest(StringUtils.newBuilderInsert(0, basePath).append(Logger.decode("")).toString()).equalsIgnoreCase(ModularArithmetic.unscramble(""))) {
            if (Constants.debug) {
                // Debug logging hashes the gate file a second time to show the value that was
                // found.
                Log.d(Logger.decode(""), ModularArithmetic.unscramble("") + fileVerifier.computeFileDigest(StringUtils.newBuilderInsert(0, basePath).append(Logger.decode("")).toString()));
            }
            return false;
        }
        if (Constants.debug) {
            Log.d(ModularArithmetic.unscramble(""), Logger.decode(""));
        }
        // Must run before the loop, which reads digests by index.
        fileVerifier.computeDigests();
        if (Constants.debug) {
            Log.d(ModularArithmetic.unscramble(""), Logger.decode(""));
        }
        // Index i pairs digests[i] with the signature file at the same index, so the hashed and
        // signature path arrays must keep the same order.
        for (int i = 0; i < fileVerifier.digests.length; ++i) {
            if (Constants.debug) {
                Log.d(ModularArithmetic.unscramble(""), Logger.decode("") + (b ? signatureFiles[i] : otherSignatureFiles[i]));
            }
            final byte[] file = fileVerifier.readFile(b ? signatureFiles[i] : otherSignatureFiles[i]);
            if (Constants.debug) {
                Log.d(ModularArithmetic.unscramble(""), Logger.decode("") + file);
            }
            // A missing or unreadable signature file ends the whole check with false.
            if (file == null) {
                return false;
            }
            // Signature files hold hex text, decoded here into the bytes that checkSignature
            // splits into 256-byte halves.
            if (fileVerifier.checkSignature(fileVerifier.digests[i], HexUtil.fromHex(file), context) != 0) {
                if (Constants.debug) {
                    Log.d(ModularArithmetic.unscramble(""), Logger.decode("") + file);
                    Log.d(ModularArithmetic.unscramble(""), Logger.decode("") + i + ModularArithmetic.unscramble("") + fileVerifier.digests[i]);
                }
                return false;
            }
            if (Constants.debug) {
                Log.d(Logger.decode(""), ModularArithmetic.unscramble("") + file);
                Log.d(Logger.decode(""), ModularArithmetic.unscramble("") + i + Logger.decode("") + fileVerifier.digests[i]);
            }
        }
        return true;
    }
    
    /**
     * Same flow as verifyFiles for a single hashed file and a single signature file, with no
     * version in any path; b picks array with array2, otherwise array3 with array4.
     */
    public static boolean verifyDefaultFiles(final Context context, final boolean b) {
        final StringBuilder sb = new StringBuilder();
        final String string = context.getFilesDir().getAbsolutePath();
        final String string2 = sb.insert(0, string).append("").toString();
        if (Build.CPU_ABI.contains(Logger.decode(""))) {
            ModularArithmetic.unscramble("");
        }
        final String[] array = { StringUtils.newBuilderInsert(0, string2).append(Logger.decode("")).toString() };
        final String[] array2 = { StringUtils.newBuilderInsert(0, string2).append(ModularArithmetic.unscramble("")).toString() };
        final String[] array3 = { StringUtils.newBuilderInsert(0, string2).append(Logger.decode("")).toString() };
        final String[] array4 = { StringUtils.newBuilderInsert(0, string2).append(ModularArithmetic.unscramble("")).toString() };
        FileVerifier fileVerifier;
        if (b) {
            fileVerifier = new FileVerifier(array);
        }
        else {
            fileVerifier = new FileVerifier(array3);
        }
        // Same gate-file check as verifyFiles; the loop below runs once because each array holds
        // one path.
        if (!fileVerifier.computeFileDigest(StringUtils.newBuilderInsert(0, string2).append(Logger.decode("")).toString()).equalsIgnoreCase(ModularArithmetic.unscramble(""))) {
            if (Constants.debug) {
                Log.d(Logger.decode(""), ModularArithmetic.unscramble("") + fileVerifier.computeFileDigest(StringUtils.newBuilderInsert(0, string2).append(Logger.decode("")).toString()));
            }
            return false;
        }
        if (Constants.debug) {
            Log.d(ModularArithmetic.unscramble(""), Logger.decode(""));
        }
        fileVerifier.computeDigests();
        if (Constants.debug) {
            Log.d(ModularArithmetic.unscramble(""), Logger.decode(""));
        }
        for (int i = 0; i < fileVerifier.digests.length; ++i) {
            if (Constants.debug) {
                Log.d(ModularArithmetic.unscramble(""), Logger.decode("") + (b ? array2[i] : array4[i]));
            }
            // The signature path comes from the array chosen by the same b that chose the hashed
            // path.
            final byte[] file = fileVerifier.readFile(b ? array2[i] : array4[i]);
            if (Constants.debug) {
                Log.d(ModularArithmetic.unscramble(""), Logger.decode("") + file);
            }
            if (file == null) {
                return false;
            }
            if (fileVerifier.checkSignature(fileVerifier.digests[i], HexUtil.fromHex(file), context) != 0) {
                if (Constants.debug) {
                    Log.d(ModularArithmetic.unscramble(""), Logger.decode("") + file);
                    Log.d(ModularArithmetic.unscramble(""), Logger.decode("") + i + ModularArithmetic.unscramble("") + fileVerifier.digests[i]);
                }
                return false;
            }
            if (Constants.debug) {
                Log.d(Logger.decode(""), ModularArithmetic.unscramble("") + file);
                Log.d(Logger.decode(""), ModularArithmetic.unscramble("") + i + Logger.decode("") + fileVerifier.digests[i]);
            }
        }
        return true;
    }
    
    /**
     * Returns the whole file as bytes, or null when it is absent, cannot be opened or cannot be
     * read in full; a file that shrinks between the length query and the read makes readFully
     * throw and also yields null.
     */
    public byte[] readFile(final String pathname) {
        final File file = new File(pathname);
        if (!file.exists()) {
            return null;
        }
        FileInputStream in;
        try {
            in = new FileInputStream(file);
        }
        catch (FileNotFoundException ex2) {
            ex2.printStackTrace();
            in = null;
        }
        if (in == null) {
            return null;
        }
        // The length is cast to int, so the whole file must fit in a single array.
        final int length = (int)file.length();
        final byte[] array = new byte[length];
        try {
            new DataInputStream(in).readFully(array, 0, length);
        }
        catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        finally {
            // The stream is closed whether or not the read succeeded.
            ZipExtractor.closeInput(in);
        }
        return array;
    }
    
    /**
     * Hashes an entire file in one pass, unlike the sampled hashing in computeDigests, and returns
     * its hex form, or an empty string when the file cannot be read or the algorithm is
     * unavailable.
     */
    public String computeFileDigest(final String s) {
        final byte[] file;
        if ((file = this.readFile(s)) == null) {
            return "";
        }
        byte[] digest = null;
        try {
            final MessageDigest instance = MessageDigest.getInstance(Logger.decode(""));
            instance.update(file);
            digest = instance.digest();
        }
        catch (NoSuchAlgorithmException ex) {
            ex.printStackTrace();
        }
        if (digest == null) {
            return "";
        }
        return HexUtil.toHex(digest);
    }
}
