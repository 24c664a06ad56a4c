/*
 * Exercises the engine-file pipeline under Robolectric: DatabaseManager's prepare, reset, update,
 * initialize and verify steps, native library loading, ZipExtractor's unpacking, FileVerifier's
 * signature and digest checks, and copying bundled resources into the files dir. Each test writes
 * its own fixtures into the application's files or cache dir, either with java.nio or with the zip
 * helper. The tests share static state in DatabaseManager and the JNI loader. The library test
 * therefore resets the loaded flag and defaultSuffix in a finally block, and the first test checks
 * that a failed initialize leaves loadLock free.
 */
package app.integrity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;

import app.crypto.der.DerTest;

import com.solrelia.smartmedic.core.SmartMedicJni;
import com.solrelia.smartmedic.core.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.interfaces.RSAPublicKey;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EngineFilesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Writes a zip from name/content pairs: entries[i] is the entry name and entries[i + 1] is its
     * text, or null for an entry with no data, such as a directory. The array must hold an even
     * number of strings; an odd count throws ArrayIndexOutOfBoundsException at entries[i + 1]. For
     * example, zip(f, "a/", null, "a/b", "x") makes one empty directory entry and one file of one
     * byte.
     */
    private static File zip(File archive, String... entries) throws Exception {
        // FileOutputStream does not create missing folders, so the parents are made first, as
        // blocked/db.zip below needs.
        archive.getParentFile().mkdirs();
        // Closing the stream writes the zip's central directory, so the archive is complete only
        // once this try block ends.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive))) {
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry(entries[i]));
                if (entries[i + 1] != null) {
                    zip.write(entries[i + 1].getBytes());
                }
            }
        }
        return archive;
    }

    @Test
    public void initializeStopsAtTheHiddenFileNamesAndReleasesItsLock() throws Exception {
        // every engine file and property name is hidden (empty): each path is the files dir itself, so the
        // engine archive put there is never opened, no version can be read, and the update check fails there
        File archive = zip(new File(context.getFilesDir(), "engine.zip"), "version.properties", "version=7");
        assertThrows(NullPointerException.class, () -> DatabaseManager.prepareDatabase(context));
        // After the reset, the archive must still exist and no version.properties may have been
        // unpacked beside it.
        DatabaseManager.resetDatabase(context);
        assertTrue(archive.exists());
        assertFalse(new File(context.getFilesDir(), "version.properties").exists());
        assertThrows(NullPointerException.class, () -> DatabaseManager.updateFiles(context, false));
        assertThrows(NullPointerException.class, () -> DatabaseManager.initialize(context));
        // The failed initialize must have released loadLock and must have left the native library
        // unloaded.
        assertFalse(DatabaseManager.loadLock.isLocked());
        assertFalse(SmartMedicJni.loaded);
        assertThrows(NullPointerException.class, () -> DatabaseManager.needsUpdate(context));
        // With false as its second argument the check passes; only true reaches the reinstall
        // described next.
        assertTrue(DatabaseManager.verifyDatabase(context, false));
        // a failed check reinstalls the files: the library to copy is the files dir itself, which cannot be read
        assertThrows(NullPointerException.class, () -> DatabaseManager.verifyDatabase(context, true));
        // ensureFilesValid follows the same split: true when passed false, false when passed true.
        // FileVerifier likewise rejects version "1" for these files.
        assertTrue(Util.ensureFilesValid(context, false));
        assertFalse(Util.ensureFilesValid(context, true));
        assertFalse(FileVerifier.verifyFiles(context, "1", false));
    }

    @Test
    public void loadLibraryLoadsANativeLibraryAndRemembersItsPath() throws Exception {
        File notALibrary = new File(context.getFilesDir(), "engine.so");
        Files.write(notALibrary.toPath(), "not elf".getBytes());
        // A file that is not ELF must fail to load and leave the loaded flag clear, so the later
        // success can be traced to the real library.
        assertFalse(SmartMedicJni.loadLibrary(notALibrary.getPath()));
        assertFalse(SmartMedicJni.loaded);
        // The JDK's own libj2gss.so under java.home serves as a real shared object that the host
        // JVM can load.
        String library = System.getProperty("java.home") + "/lib/libj2gss.so";
        try {
            assertTrue(SmartMedicJni.loadLibrary(library));
            assertTrue(SmartMedicJni.loaded);
            // A successful load records the exact path string that was passed in as
            // DatabaseManager.defaultSuffix.
            assertEquals(library, DatabaseManager.defaultSuffix);
        } finally {
            // Both fields are static and shared by every test in the JVM, so they are reset even
            // if an assertion fails; otherwise assertFalse(SmartMedicJni.loaded) in the first test
            // could fail when it runs after this one.
            SmartMedicJni.loaded = false;
            DatabaseManager.defaultSuffix = "";
        }
    }

    @Test
    public void zipExtractorUnpacksBesideTheArchiveAndSkipsEscapingEntries() throws Exception {
        File dir = new File(context.getFilesDir(), "update");
        // The entries cover a directory entry with no data, a file under it, a top-level file, a
        // name starting with ../ that would land outside dir, and a file whose folders have no
        // entries of their own.
        File archive = zip(new File(dir, "db.zip"), "patterns/", null, "patterns/main.db", "signatures",
                "version.properties", "version=7", "../outside.txt", "x", "rules/web/list.txt", "web");
        // The expected output goes beside the archive, in update, not directly in the files dir.
        new ZipExtractor().extractZip(archive);
        assertEquals("signatures", new String(Files.readAllBytes(new File(dir, "patterns/main.db").toPath())));
        // a file whose folders have no entries of their own gets them made
        assertEquals("web", new String(Files.readAllBytes(new File(dir, "rules/web/list.txt").toPath())));
        // a file that cannot be written fails the extraction
        File blocked = zip(new File(context.getFilesDir(), "blocked/db.zip"), "patterns", "x");
        // A directory made where the file patterns should go stops the extractor from opening that
        // path for writing, and the test expects this to surface as IOException.
        new File(blocked.getParentFile(), "patterns").mkdir();
        assertThrows(java.io.IOException.class, () -> new ZipExtractor().extractZip(blocked));
        assertEquals("version=7", new String(Files.readAllBytes(new File(dir, "version.properties").toPath())));
        // ../outside.txt would resolve to the files dir, one level above update, so its absence
        // shows the entry was skipped rather than written.
        assertFalse(new File(context.getFilesDir(), "outside.txt").exists());
        // a bundled resource is copied into the files dir; an absent one leaves nothing
        DatabaseManager.extractResource(context, "/robolectric.properties");
        assertTrue(new String(Files.readAllBytes(new File(context.getFilesDir(), "robolectric.properties").toPath())).contains("sdk="));
        DatabaseManager.extractResource(context, "/absent.zip");
        assertFalse(new File(context.getFilesDir(), "absent.zip").exists());
    }

    @Test
    public void checkSignatureFallsBackToTheStoredCertificate() throws Exception {
        // DerTest supplies an RSA key pair, a DER certificate wrapping its public key, and
        // signatures, so the check runs against a certificate whose key is known.
        KeyPair keys = DerTest.rsaKeys();
        File cert = new File(context.getCacheDir(), "cert.der");
        Files.write(cert.toPath(), DerTest.certificate(DerTest.keyDer((RSAPublicKey) keys.getPublic()), 0xA0, 0xA3));
        // the certificate's name is hidden, so it is read from the files-dir path itself
        Context certContext = new ContextWrapper(context) {
            @Override
            public File getFilesDir() {
                return cert;
            }
        };
        String digest = "3F2A";
        // The signature block is 512 bytes, with the signature over the digest's bytes in its
        // first 256 bytes and zeros after.
        byte[] signatures = new byte[512];
        System.arraycopy(DerTest.sign(keys, digest.getBytes()), 0, signatures, 0, 256);
        // A signature check needs no file paths, so the verifier is built with an empty list.
        FileVerifier verifier = new FileVerifier(new String[0]);
        // A return of 0 means the signature matched; changing one hex digit, from 3F2A to 3F2B,
        // must give a non-zero result.
        assertEquals(0, verifier.checkSignature(digest, signatures, certContext));
        assertNotEquals(0, verifier.checkSignature("3F2B", signatures, certContext));
        // with no stored certificate the check fails
        Context noCertContext = new ContextWrapper(context) {
            @Override
            public File getFilesDir() {
                return new File(cert.getPath() + ".missing");
            }
        };
        assertNotEquals(0, verifier.checkSignature(digest, signatures, noCertContext));
    }

    @Test
    public void fileDigestsStayEmptyWhileTheAlgorithmNameIsHidden() throws Exception {
        File file = new File(context.getFilesDir(), "main.db");
        // The file holds 200000 zero bytes, and readFile must return all of them.
        Files.write(file.toPath(), new byte[200000]);
        // One path exists and one does not, so computeDigests is also run against a missing file.
        FileVerifier verifier = new FileVerifier(new String[]{file.getPath(), file.getPath() + ".missing"});
        // computeDigests reports success even with the missing path, and each digest comes back as
        // the empty string.
        assertTrue(verifier.computeDigests());
        assertArrayEquals(new String[]{"", ""}, verifier.digests);
        assertEquals("", verifier.computeFileDigest(file.getPath()));
        assertEquals(200000, verifier.readFile(file.getPath()).length);
        // A missing file reads as null rather than throwing.
        assertNull(verifier.readFile(file.getPath() + ".missing"));
    }
}
