/*
 * Computes a SHA-1 digest one byte at a time. update packs bytes big-endian into words, and every
 * 16th word triggers processBlock, which expands the block to 80 words, runs four 20-step rounds
 * and adds the result into h0–h4. digest pads, appends the length, writes 20 bytes and resets, so
 * the instance can be reused.
 */
package app.crypto.der;

public final class Sha1Digest {
    public int bufferOffset = 0;
    public int h0;
    public int h1;
    public int h2;
    public int h3;
    public int h4;
    public int wordIndex;
    /**
     * bitCount counts bytes, despite its name, and digest shifts it left by 3 to get bits.
     * Example: 3 bytes give 24.
     */
    public long bitCount;
    public int[] words = new int[80];
    public byte[] buffer = new byte[4];

    public int digest(byte[] out, int outOffset) {

        // The length is captured before padding because update also counts the pad bytes.
        long bitLength = this.bitCount << 3;
        byte padByte = Byte.MIN_VALUE;

        // Pads with 0x80 and then zeros only up to a word boundary; the remaining words are
        // already zero. If more than 14 words are in use, the length does not fit, so that block
        // is processed and the length goes into the next block's words 14 and 15. Example: a
        // 3-byte message plus 0x80 fills one word, then words[15]=24.
        while (true) {
            this.update(padByte);
            if (this.bufferOffset == 0) {
                if (this.wordIndex > 14) {
                    this.processBlock();
                }

                this.words[14] = (int) (bitLength >>> 32);
                this.words[15] = (int) (bitLength & 4294967295L);
                this.processBlock();
                this.writeInt(this.h0, out, outOffset);
                this.writeInt(this.h1, out, outOffset + 4);
                this.writeInt(this.h2, out, outOffset + 8);
                this.writeInt(this.h3, out, outOffset + 12);
                this.writeInt(this.h4, out, outOffset + 16);
                this.reset();
                return 20;
            }

            padByte = 0;
        }
    }


    public Sha1Digest() {
        this.reset();
    }

    private int rotateLeft(int value, int distance) {
        // >>> 无符号右移
        return value >>> 32 - distance | value << distance;
    }

    private void writeInt(int value, byte[] out, int offset) {
        // 无符号右移
        out[offset] = (byte) (value >>> 24);
        out[offset + 1] = (byte) (value >>> 16);
        out[offset + 2] = (byte) (value >>> 8);
        out[offset + 3] = (byte) value;
    }

    public void processBlock() {
        // extend 16 word block into 80 word block
        for (int i = 16; i <= 79; i++) {
            // Each extra word is the XOR of four earlier words, rotated left by 1.
            this.words[i] = this.rotateLeft(this.words[i - 3] ^ this.words[i - 8] ^ this.words[i - 14] ^ this.words[i - 16], 1);
        }

        // 初始化
        int a = this.h0;
        int b = this.h1;
        int c = this.h2;
        int d = this.h3;
        int e = this.h4;

        int i;
        for (i = 0; i <= 19; ++i) {
            // The four loops differ only in constant and mixing function: choose, parity,
            // majority, parity.
            final int temp = 1518500249 + ((b & c) | (~b & d)) + rotateLeft(a, 5) + e + this.words[i];
            e = d;
            d = c;
            c = rotateLeft(b, 30);
            b = a;
            a = temp;
        }

        for (i = 20; i <= 39; ++i) {
            final int temp = 1859775393 + (b ^ c ^ d) + rotateLeft(a, 5) + e + this.words[i];
            e = d;
            d = c;
            c = rotateLeft(b, 30);
            b = a;
            a = temp;
        }

        for (i = 40; i <= 59; ++i) {
            final int temp = -1894007588 + ((b & c) | (b & d) | (c & d)) + rotateLeft(a, 5) + e + this.words[i];
            e = d;
            d = c;
            c = rotateLeft(b, 30);
            b = a;
            a = temp;
        }

        for (i = 60; i <= 79; ++i) {
            final int temp = -899497514 + (b ^ c ^ d) + rotateLeft(a, 5) + e + this.words[i];
            e = d;
            d = c;
            c = rotateLeft(b, 30);
            b = a;
            a = temp;
        }

        this.h0 += a;
        this.h1 += b;
        this.h2 += c;
        this.h3 += d;
        this.h4 += e;
        this.wordIndex = 0;

        // Clearing words here and in reset is what lets digest leave padding words unwritten.
        for (i = 0; i != this.words.length; ++i) {
            this.words[i] = 0;
        }

    }

    public void updateWord(byte[] input, int offset) {
        int[] words = this.words;
        int index = this.wordIndex;
        this.wordIndex = index + 1;

        words[index] = (input[offset] & 255) << 24 | (input[offset + 1] & 255) << 16 | (input[offset + 2] & 255) << 8 | input[offset + 3] & 255;
        if (this.wordIndex == 16) {
            this.processBlock();
        }

    }

    public void reset() {
        this.bitCount = 0L;
        this.bufferOffset = 0;

        int i;
        for (i = 0; i < this.buffer.length; ++i) {
            this.buffer[i] = 0;
        }

        // SHA-1 initial hash values
        this.h0 = 1732584193;
        this.h1 = -271733879;
        this.h2 = -1732584194;
        this.h3 = 271733878;
        this.h4 = -1009589776;
        this.wordIndex = 0;

        for (i = 0; i != this.words.length; ++i) {
            this.words[i] = 0;
        }

    }

    public void update(byte input) {
        // The 4-byte buffer turns into one big-endian word, as shown in updateWord.
        this.buffer[this.bufferOffset++] = input;
        if (this.bufferOffset == this.buffer.length) {
            this.updateWord(this.buffer, 0);
            this.bufferOffset = 0;
        }

        ++this.bitCount;
    }
}
