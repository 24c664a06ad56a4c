/*
 * Rebuilds a new file from an old file and a patch, streams the result and returns the result's
 * digest. applyPatch reads an 80-byte patch header and checks the old file's digest against it. It
 * then walks 24-byte control entries, each adding a run of diff bytes to old-file bytes and then
 * copying a run of literal bytes. The patch file is read through three cursors held in fields, and
 * a final digest check guards the output.
 */
package app.patch;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.util.Arrays;

public final class PatchApplier {


    /**
     * Cursors into patchFile: readPos for control entries, diffPos for the added-bytes stream,
     * extraPos for the literal stream. All three share one file handle, so every read is preceded
     * by a seek.
     */
    public long readPos;
    public long extraPos;
    public long diffPos;
    public RandomAccessFile patchFile;

    public byte[] applyPatch(RandomAccessFile oldFile, RandomAccessFile pFile, OutputStream output) throws Exception {
        patchFile = pFile;

        byte[] bdiff = new byte[8 << 10];
        byte[] bextra = new byte[8 << 10];
        byte[] bdigest = new byte[16];

        // Header layout: magic at 0-7, expected old digest at 16-31, expected output digest at
        // 32-47, and sign-magnitude longs at 48, 56 and 72.
        readFully(bdiff, 80);
        if (bdiff[0] != 66 || bdiff[1] != 68 || bdiff[2] != 68 || bdiff[3] != 73 || bdiff[4] != 70 || bdiff[5] != 70 || bdiff[6] != 49 || bdiff[7] != 48) {
            throw new Exception(decode(""));
        }
        // Judged by the cursor setup below, the value at 48 sizes the control region and the value
        // at 56 sizes the diff stream. The literal stream starts after both.
        long dBodySize = readLong(bdiff, 48);
        long eBodySize = readLong(bdiff, 56);
        // Total output length. The entry loop stops once summed run lengths reach it, so zero or
        // less processes no entries.
        long cnt = readLong(bdiff, 72);
        System.arraycopy(bdiff, 32, bdigest, 0, 16);

        // The whole old file is hashed from the start, then rewound so the first diff run reads
        // from offset 0.
        oldFile.seek(0);
        MessageDigest digest = MessageDigest.getInstance(decode(""));
        int readCnt;
        byte[] buff = new byte[8 << 10];

        while ((readCnt = oldFile.read(buff)) > 0) {
            digest.update(buff, 0, readCnt);
        }
        oldFile.seek(0);

        byte[] expectedOldDigest = new byte[16];
        System.arraycopy(bdiff, 16, expectedOldDigest, 0, 16);
        {
            byte[] oldDigest = digest.digest();

            // The byte-for-byte comparison expects 16 bytes, so a digest of any other length also
            // fails here.
            if (!Arrays.equals(expectedOldDigest, oldDigest)) {
                throw new Exception(PatchParseException.decode(""));
            }
        }
        readPos = 80;
        diffPos = readPos + dBodySize;
        extraPos = diffPos + eBodySize;

        digest = MessageDigest.getInstance(decode(""));
        long newOff = 0;
        long diffLen;
        long extraLen;
        long oldOff;
        // each entry produces diffLen + extraLen output bytes, until cnt bytes are reached
        for (long i = 0; i < cnt; i += diffLen + extraLen) {
            // read control entry
            patchFile.seek(readPos);
            // Each control entry holds three 8-byte sign-magnitude longs: diff run length, literal
            // run length and a signed old-position change.
            readFully(bdiff, 24);
            readPos += 24;
            diffLen = readLong(bdiff, 0);
            extraLen = readLong(bdiff, 8);
            oldOff = readLong(bdiff, 16);

            // Rejecting negative lengths keeps the loop counter from moving backward and never
            // reaching cnt.
            if (diffLen < 0 || extraLen < 0) {
                throw new Exception(PatchParseException.decode(""));
            }

            long readByteSum = 0;
            while (readByteSum < diffLen) {
                // Runs are handled in chunks of at most 8192 bytes, the buffer size. For example,
                // a 20000-byte run becomes 8192, 8192 and 3616.
                int readByte = Math.min(8 << 10, (int) (diffLen - readByteSum));

                //  read diff stream
                patchFile.seek(diffPos);
                readFully(bextra, readByte);
                diffPos += readByte;

                // Reads from the old file's current position. If fewer bytes come back, or -1 at
                // end of file, only those are added and the rest of the chunk passes through
                // unchanged.
                int fuzzyReadByte = oldFile.read(bdiff, 0, readByte);

                if (fuzzyReadByte > 0) {
                    for (int j = 0; j < fuzzyReadByte; j++) {
                        // Byte addition wraps modulo 256.
                        bextra[j] += bdiff[j];
                    }
                }

                // write to output streams
                output.write(bextra, 0, readByte);
                // Output is written before the final digest check, so on a mismatch the stream
                // already holds every byte.
                digest.update(bextra, 0, readByte);

                readByteSum += readByte;
                // newOff tracks the old-file position: diff bytes advance it, literal bytes never
                // do.
                newOff += readByte;
            }

            readByteSum = 0;
            while (readByteSum < extraLen) {
                // Literal bytes are copied straight from the patch with no old-file input.
                int readByte = Math.min(8 << 10, (int) (extraLen - readByteSum));

                //  read extra stream
                patchFile.seek(extraPos);
                readFully(bdiff, readByte);
                extraPos += readByte;

                // write to output streams
                output.write(bdiff, 0, readByte);
                readByteSum += readByte;

                digest.update(bdiff, 0, readByte);
            }

            // Example: a 100-byte diff run from position 0 with offset -40 moves the position to
            // 100, then 60. A result below zero aborts.
            newOff += oldOff;
            if (newOff < 0) {
                throw new Exception(decode(""));
            }
            oldFile.seek(newOff);
        }

        byte[] endDigest = digest.digest();
        if (!Arrays.equals(bdigest, endDigest)) {
            throw new Exception(PatchParseException.decode(""));
        }

        return endDigest;
    }

    private void readFully(final byte[] p, final int psize) throws IOException {
        // A single read call is made, so any read shorter than psize throws, even before end of
        // file.
        if (patchFile.read(p, 0, psize) != psize) {
            throw new IOException(PatchParseException.decode(""));
        }
    }

    /**
     * Decodes eight little-endian bytes as sign-magnitude. Bytes 0-6 and the low 7 bits of byte 7
     * form the magnitude, and the top bit of byte 7 is the sign. Example: 05 00 00 00 00 00 00 80
     * gives -5.
     */
    private long readLong(final byte[] oField, final int pos) {
        long tmpFieldValue;
        long fieldValue = 0;
        for (int i = 0; i < 8; i++) {
            tmpFieldValue = oField[i + pos] & 0xff;
            if (i == 7) {
                fieldValue |= (tmpFieldValue & 0x7f) << (i * 8);

                if ((tmpFieldValue & 0x80) != 0)
                    fieldValue = -fieldValue;
            } else {
                fieldValue |= tmpFieldValue << (i * 8);
            }
        }
        return fieldValue;
    }

    public static String decode(String s) {
        char[] chars = new char[s.length()];

        int t = s.length() - 1;
        while (t >= 0) {
            char c = s.charAt(t);
            // Two-key XOR applied backward: 0x47 on the last index, 0x31 on the one before.
            chars[t--] = (char) (c ^ 0x47);
            if (t < 0)
                break;
            chars[t] = (char) (s.charAt(t--) ^ 0x31);
        }
        return new String(chars);
    }

    public static boolean checkHeader(RandomAccessFile oldFile) throws Exception {
        byte[] header = new byte[4];
        if (oldFile.read(header, 0, 4) != 4) {
            throw new Exception(PatchParseException.decode(""));
        }
        // Only the first three bytes, read from the current position, are compared. The fourth is
        // read but ignored, and a short read throws instead of returning false.
        return (header[0] == 'D' && header[1] == 'E' && header[2] == 'X');
    }
}
