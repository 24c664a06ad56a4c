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
import app.crypto.der.HexUtil;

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

    @Test
    public void initializeStopsAtTheHiddenFileNamesAndReleasesItsLock() {
        // every engine file and property name is hidden (empty): each path is the files dir itself, no
        // version can be read from it, and the update check fails there
        assertThrows(NullPointerException.class, () -> DatabaseManager.initialize(context));
        assertFalse(DatabaseManager.loadLock.isLocked());
        assertFalse(SmartMedicJni.loaded);
        assertThrows(NullPointerException.class, () -> DatabaseManager.needsUpdate(context));
        assertTrue(DatabaseManager.verifyDatabase(context, false));
        // a failed check reinstalls the files: the library to copy is the files dir itself, which cannot be read
        assertThrows(NullPointerException.class, () -> DatabaseManager.verifyDatabase(context, true));
        assertTrue(Util.ensureFilesValid(context, false));
        assertFalse(Util.ensureFilesValid(context, true));
        assertFalse(FileVerifier.verifyFiles(context, "1", false));
    }

    @Test
    public void loadLibraryLoadsANativeLibraryAndRemembersItsPath() throws Exception {
        File notALibrary = new File(context.getFilesDir(), "engine.so");
        Files.write(notALibrary.toPath(), "not elf".getBytes());
        assertFalse(SmartMedicJni.loadLibrary(notALibrary.getPath()));
        assertFalse(SmartMedicJni.loaded);
        String library = System.getProperty("java.home") + "/lib/libj2gss.so";
        try {
            assertTrue(SmartMedicJni.loadLibrary(library));
            assertTrue(SmartMedicJni.loaded);
            assertEquals(library, DatabaseManager.defaultSuffix);
        } finally {
            SmartMedicJni.loaded = false;
            DatabaseManager.defaultSuffix = "";
        }
    }

    @Test
    public void zipExtractorUnpacksBesideTheArchiveAndSkipsEscapingEntries() throws Exception {
        File dir = new File(context.getFilesDir(), "update");
        dir.mkdirs();
        File archive = new File(dir, "db.zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive))) {
            zip.putNextEntry(new ZipEntry("patterns/"));
            String[][] entries = {{"patterns/main.db", "signatures"}, {"version.properties", "version=7"}, {"../outside.txt", "x"}};
            for (String[] entry : entries) {
                zip.putNextEntry(new ZipEntry(entry[0]));
                zip.write(entry[1].getBytes());
            }
        }
        new ZipExtractor().extractZip(archive);
        assertEquals("signatures", new String(Files.readAllBytes(new File(dir, "patterns/main.db").toPath())));
        assertEquals("version=7", new String(Files.readAllBytes(new File(dir, "version.properties").toPath())));
        assertFalse(new File(context.getFilesDir(), "outside.txt").exists());
        // a bundled resource is copied into the files dir; an absent one leaves nothing
        DatabaseManager.extractResource(context, "/robolectric.properties");
        assertTrue(new String(Files.readAllBytes(new File(context.getFilesDir(), "robolectric.properties").toPath())).contains("sdk="));
        DatabaseManager.extractResource(context, "/absent.zip");
        assertFalse(new File(context.getFilesDir(), "absent.zip").exists());
    }

    @Test
    public void checkSignatureFallsBackToTheStoredCertificate() throws Exception {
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
        byte[] signatures = new byte[512];
        System.arraycopy(DerTest.sign(keys, digest.getBytes()), 0, signatures, 0, 256);
        FileVerifier verifier = new FileVerifier(new String[0]);
        assertEquals(0, verifier.checkSignature(digest, signatures, certContext));
        assertNotEquals(0, verifier.checkSignature("3F2B", signatures, certContext));
        signatures[7] ^= 1;
        assertNotEquals(0, verifier.checkSignature(digest, signatures, certContext));
        // hex files round-trip what the checks read
        assertArrayEquals(signatures, HexUtil.fromHex(HexUtil.toHex(signatures).getBytes()));
    }

    @Test
    public void fileDigestsStayEmptyWhileTheAlgorithmNameIsHidden() throws Exception {
        File file = new File(context.getFilesDir(), "main.db");
        Files.write(file.toPath(), new byte[200000]);
        FileVerifier verifier = new FileVerifier(new String[]{file.getPath(), file.getPath() + ".missing"});
        assertTrue(verifier.computeDigests());
        assertArrayEquals(new String[]{"", ""}, verifier.digests);
        assertEquals("", verifier.computeFileDigest(file.getPath()));
        assertEquals(200000, verifier.readFile(file.getPath()).length);
        assertNull(verifier.readFile(file.getPath() + ".missing"));
    }
}
