package app.crypto.der;

/**
 * Checks an RSA PKCS#1 v1.5 signature over the SHA-1 of a message.
 * The key is the modulus (first value) and the public exponent (second value) of a {@link DerIntegerPair};
 * the arithmetic runs in Montgomery form with {@link ModularArithmetic}, the digest with {@link Sha1Digest}.
 */
public final class Verifier {
    /** DigestInfo header that precedes a SHA-1 hash in the encoded message. */
    private static final byte[] SHA1_PREFIX = {0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02, 0x1a, 0x05, 0x00, 0x04, 0x14};

    public ModularArithmetic arithmetic = new ModularArithmetic();

    /**
     * @return 0 when the signature is valid, -1 when it cannot be a signature under this key,
     * otherwise the 1-based position of the first byte that differs from the expected encoding
     */
    public int verify(DerIntegerPair key, byte[] message, byte[] signature) {
        int[] modulus = key.firstValue;
        int size = modulus.length;
        int keyBytes = size * 4 - Integer.numberOfLeadingZeros(modulus[size - 1]) / 8;
        if ((modulus[0] & 1) == 0 || signature.length != keyBytes) {
            return -1;
        }
        int[] value = new int[size];
        for (int i = 0; i < keyBytes; i++) {
            value[i >>> 2] |= (signature[keyBytes - 1 - i] & 0xFF) << (i & 3) * 8;
        }
        if (this.arithmetic.compareMagnitude(value, size, modulus, size) >= 0) {
            return -1;
        }

        // -modulus^-1 mod 2^32, by Newton iteration
        int inverse = modulus[0];
        for (int i = 0; i < 5; i++) {
            inverse *= 2 - modulus[0] * inverse;
        }
        inverse = -inverse;

        // R^2 mod modulus (R = 2^(32 * size)), by doubling 1 and reducing
        int[] square = new int[size + 1];
        square[0] = 1;
        for (int i = 0; i < size * 64; i++) {
            for (int j = size; j > 0; j--) {
                square[j] = square[j] << 1 | square[j - 1] >>> 31;
            }
            square[0] <<= 1;
            int length = square[size] != 0 ? size + 1 : size;
            if (this.arithmetic.compareMagnitude(square, length, modulus, size) >= 0) {
                int resultSize = this.arithmetic.modSubtract(square, length, modulus, size);
                square = new int[size + 1];
                System.arraycopy(this.arithmetic.resultWords, 0, square, 0, resultSize);
            }
        }

        // value^exponent mod modulus, left to right over the exponent bits
        int[] base = this.multiply(value, square, modulus, inverse);
        int[] exponent = key.secondValue;
        int[] result = null;
        for (int i = exponent.length * 32 - 1; i >= 0; i--) {
            boolean bit = (exponent[i >>> 5] >>> (i & 31) & 1) != 0;
            if (result != null) {
                result = this.pad(this.arithmetic.montgomerySquare(result, modulus, inverse, size), size);
                if (bit) {
                    result = this.multiply(result, base, modulus, inverse);
                }
            } else if (bit) {
                result = base;
            }
        }
        if (result == null) {
            return -1;
        }
        int[] one = new int[size];
        one[0] = 1;
        result = this.multiply(result, one, modulus, inverse);

        byte[] decoded = new byte[keyBytes];
        for (int i = 0; i < keyBytes; i++) {
            decoded[keyBytes - 1 - i] = (byte) (result[i >>> 2] >>> (i & 3) * 8);
        }

        // expected encoding: 00 01 FF .. FF 00 DigestInfo SHA-1(message)
        byte[] expected = new byte[keyBytes];
        int hashOffset = keyBytes - 20;
        int prefixOffset = hashOffset - SHA1_PREFIX.length;
        if (prefixOffset < 11) {
            return -1;
        }
        expected[1] = 1;
        for (int i = 2; i < prefixOffset - 1; i++) {
            expected[i] = (byte) 0xFF;
        }
        System.arraycopy(SHA1_PREFIX, 0, expected, prefixOffset, SHA1_PREFIX.length);
        Sha1Digest digest = new Sha1Digest();
        for (byte b : message) {
            digest.update(b);
        }
        digest.digest(expected, hashOffset);
        return new DerReader().compareBytes(expected, 0, decoded, 0, keyBytes);
    }

    private int[] multiply(int[] first, int[] second, int[] modulus, int inverse) {
        return this.pad(this.arithmetic.montgomeryReduce(this.pad(first, modulus.length), this.pad(second, modulus.length), modulus, inverse, modulus.length), modulus.length);
    }

    private int[] pad(int[] words, int size) {
        int[] padded = new int[size];
        System.arraycopy(words, 0, padded, 0, Math.min(words.length, size));
        return padded;
    }
}
