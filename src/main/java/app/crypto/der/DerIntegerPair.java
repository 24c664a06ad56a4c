package app.crypto.der;

import app.common.util.text.Logger;

/**
 * Parses a DER SEQUENCE holding two INTEGER values.
 * Validates the SEQUENCE structure, checks that each integer has at most 64 words,
 * and converts each to a little-endian array of 32-bit words.
 */
public final class DerIntegerPair {

    /** Word array of the first integer. */
    public int[] firstValue;
    /** Word array of the second integer. */
    public int[] secondValue;
    /** Offset advance reported by the reader for the last decoded integer. */
    public int consumedLength;
    /** Word count of the first integer. */
    public int firstWordCount;
    /** Word count of the last decoded integer. */
    public int wordCount;

    /**
     * Parses a DER SEQUENCE containing two integers.
     * Each integer may have at most 64 32-bit words.
     *
     * @param derData DER-encoded SEQUENCE of two integers
     * @throws DerParseException if the structure or sizes are invalid
     */
    public DerIntegerPair(byte[] derData) throws DerParseException {
        if (derData == null) {
            throw new DerParseException(Logger.decode(""));
        }
        if (derData.length < 2 || derData[0] != 0x30) {
            throw new DerParseException(DerReader.unscramble(""));
        }

        int dataLength;
        int offset;

        // Parse SEQUENCE length
        if ((derData[1] & 0xFF) < 0x80) {
            dataLength = derData[1] & 0xFF;
            offset = 2;
        } else if ((derData[1] & 0xFF) == 0x81 && derData.length > 2) {
            dataLength = derData[2] & 0xFF;
            offset = 3;
        } else if (derData.length > 3) {
            dataLength = (derData[2] & 0xFF) * 256 + (derData[3] & 0xFF);
            offset = 4;
        } else {
            throw new DerParseException(Logger.decodeText(""));
        }

        if (dataLength + offset != derData.length) {
            throw new DerParseException(Logger.decodeText(""));
        }

        // Parse first integer
        firstValue = decodeWords(derData, offset);
        firstWordCount = wordCount;
        offset += consumedLength;

        // Parse second integer
        secondValue = decodeWords(derData, offset);
    }

    /**
     * Decodes an integer from DER at the given offset into an array of 32-bit words.
     * Sets {@link #wordCount} and {@link #consumedLength} as side effects.
     *
     * @param derData DER data
     * @param offset  offset of the INTEGER tag
     * @return little-endian word array
     * @throws DerParseException if invalid or longer than 64 words
     */
    public int[] decodeWords(byte[] derData, int offset) throws DerParseException {
        DerReader reader = new DerReader();
        DerTlv node = reader.parseInteger(derData, offset);
        int valueOffset = offset + node.headerLength;

        // Skip leading zero bytes
        int leadingZeros = 0;
        while (leadingZeros < node.content.length && node.content[leadingZeros] == 0) {
            leadingZeros++;
        }

        // The integer may have at most 64 words
        wordCount = (node.contentLength - leadingZeros + 3) / 4;
        if (wordCount > 64) {
            throw new DerParseException(new StringBuilder().insert(0, Logger.decodeText("")).append(wordCount).toString());
        }

        consumedLength = valueOffset - offset;

        // Convert big-endian bytes to little-endian 32-bit words
        int[] words = new int[(node.content.length - leadingZeros + 3) / 4];
        for (int i = 0; i < node.content.length - leadingZeros; i++) {
            words[i >>> 2] ^= (node.content[node.content.length - i - 1] & 0xFF) << (i & 3) * 8;
        }
        return words;
    }

    /**
     * Decodes a string by XOR-ing its characters, from the last one backwards,
     * alternately with 0x1B and 0x68.
     *
     * @param s encoded string
     * @return decoded string
     */
    public static String reverseXor(String s) {
        int len = s.length();
        char[] result = new char[len];
        len--;
        while (len >= 0) {
            result[len] = (char) (0x1B ^ s.charAt(len));
            len--;
            if (len < 0) {
                break;
            }
            result[len] = (char) (0x68 ^ s.charAt(len));
            len--;
        }
        return new String(result);
    }
}
