/*
 * Converts between byte arrays and hexadecimal text: toHex renders bytes as uppercase hex with no
 * separators, in 16-byte chunks, and fromHex turns pairs of ASCII hex digit bytes back into bytes.
 */
package app.crypto.der;

public final class HexUtil {
    public static String toHex(final byte[] bytes) {
        // j is the index of the last chunk, so 20 bytes give j = 1 with chunks of 16 and 4, while
        // 32 bytes end on an extra chunk where numberOfHex is 0 and nothing is appended.
        int j = bytes.length / 16;
        int length = bytes.length;
        StringBuffer buffer = new StringBuffer(256);
        StringBuffer tmpBuffer;

        for (int i = 0; i <= j; i++) {
            tmpBuffer = new StringBuffer(83);

            int nowAt = i * 16;
            int numberOfHex = Math.min(16, length - nowAt);

            for (int k = 0; k < numberOfHex; k++) {

                // The 0x0F mask is needed because bytes are signed: 0xAB is -85, its shift keeps
                // sign bits, and masking leaves 10, rendered 'a' then uppercased to 'A'.
                char high = Character.forDigit(((bytes[nowAt + k] >> 4) & 0x0F), 16);
                char low = Character.forDigit((bytes[nowAt + k] & 0x0F), 16);

                tmpBuffer.append(Character.toUpperCase(high));
                tmpBuffer.append(Character.toUpperCase(low));
            }
            buffer.append(tmpBuffer.toString());

        }
        return buffer.toString();
    }

    public static byte[] fromHex(final byte[] bytes) {
        byte[] returnBytes;
        // Odd-length input yields null instead of a partial array.
        if (bytes.length % 2 == 1) {
            returnBytes = null;
        } else {
            returnBytes = new byte[bytes.length / 2];

            for (int i = 0; i < bytes.length; i += 2) {
                int lower;
                if (bytes[i] >= 'a') {
                    lower = bytes[i] - 97 + 10;
                } else if (bytes[i] < 'A') {
                    lower = bytes[i] - 48;
                } else {
                    lower = bytes[i] - 65 + 10;
                }

                // Each byte is taken as an ASCII hex digit: for "1F", '1' gives 49 - 48 = 1,
                // shifted to 16, and 'F' adds 70 - 65 + 10 = 15, giving 31.
                lower <<= 4;

                if (bytes[i + 1] >= 'a') {
                    lower += bytes[i + 1] - 97 + 10;
                } else if (bytes[i + 1] >= 'A') {
                    lower += bytes[i + 1] - 65 + 10;
                } else {
                    lower += bytes[i + 1] - 48;
                }

                returnBytes[i / 2] = (byte) lower;
            }
        }
        return returnBytes;
    }
}
