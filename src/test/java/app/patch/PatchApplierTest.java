/*
 * Tests PatchApplier's header handling on small files written to a JUnit TemporaryFolder:
 * applyPatch's magic check and its failure on short input, and checkHeader's test for the dex
 * magic. The header helper builds an 80-byte patch header whose first 8 bytes are the magic. The
 * file helper opens each fixture read-only as a RandomAccessFile.
 */
package app.patch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.security.NoSuchAlgorithmException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PatchApplierTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Each call creates a new temporary file, which the rule deletes after the test.
     */
    private RandomAccessFile file(byte[] content) throws IOException {
        File file = folder.newFile();
        Files.write(file.toPath(), content);
        return new RandomAccessFile(file, "r");
    }

    /** An 80-byte patch header: magic, digests left zero, body sizes and the new size. */
    private static byte[] header(String magic) {
        byte[] header = new byte[80];
        // The magic must be at least 8 bytes long or arraycopy throws; both magics used here are
        // exactly 8 bytes.
        System.arraycopy(magic.getBytes(), 0, header, 0, 8);
        header[48] = 4;
        header[72] = 4;
        return header;
    }

    @Test
    public void applyPatchChecksTheMagicThenStopsAtTheHiddenDigestName() throws Exception {
        RandomAccessFile oldFile = file("old!".getBytes());
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // a well-formed header passes the magic check; the digest algorithm's name is hidden (empty)
        assertThrows(NoSuchAlgorithmException.class,
                () -> new PatchApplier().applyPatch(oldFile, file(header("BDDIFF10")), output));
        // The failure leaves the output empty, so nothing partial is written before the digest
        // step.
        assertEquals(0, output.size());

        Exception wrongMagic = assertThrows(Exception.class,
                () -> new PatchApplier().applyPatch(oldFile, file(header("BSDIFF40")), output));
        // A wrong magic raises exactly the Exception class rather than a subclass such as
        // IOException, which tells it apart from the short-input case next.
        assertEquals(Exception.class, wrongMagic.getClass());
        // 40 zero bytes are fewer than the header's 80, so reading the header fails with
        // IOException.
        assertThrows(IOException.class, () -> new PatchApplier().applyPatch(oldFile, file(new byte[40]), output));
    }

    @Test
    public void checkHeaderAcceptsDexFilesOnly() throws Exception {
        assertTrue(PatchApplier.checkHeader(file("DEX\n035".getBytes())));
        assertFalse(PatchApplier.checkHeader(file("PK\3\4".getBytes())));
        // A two-byte file is shorter than the dex header, and checkHeader throws instead of
        // returning false.
        assertThrows(Exception.class, () -> PatchApplier.checkHeader(file("DE".getBytes())));
    }
}
