/*
 * Tests for the DER and crypto package: the SHA1-with-RSA Verifier, Montgomery arithmetic against
 * BigInteger, DerReader's per-type parsers, DerIntegerPair, DerCertificate with its name and
 * extension parsers, TlvParser, X509StructureParser, Sha1Digest and HexUtil. Inputs are assembled
 * with tlv and b, which encode definite lengths up to 0xFFFF. RSA keys are generated on each run,
 * so the verifier test uses fresh key material every time.
 */
package app.crypto.der;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;

import org.junit.Test;

public class DerTest {
    /** One DER element: tag, definite length (short, 0x81 or 0x82 form), then the parts. */
    public static byte[] tlv(int tag, byte[]... parts) {
        // Content is gathered first because the length header depends on its total size.
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            content.writeBytes(part);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int n = content.size();
        out.write(tag);
        // For example, 200 content bytes give the header 81 C8, and 300 give 82 01 2C.
        if (n < 128) {
            out.write(n);
        } else if (n < 256) {
            out.write(0x81);
            out.write(n);
        } else {
            out.write(0x82);
            // write keeps only the low eight bits, so n >> 8 gives the high byte and n the low
            // byte; larger sizes cannot be encoded here.
            out.write(n >> 8);
            out.write(n);
        }
        out.writeBytes(content.toByteArray());
        return out.toByteArray();
    }

    /**
     * Narrows ints to bytes, so literals such as 0xFF need no casts.
     */
    static byte[] b(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }

    /**
     * BIT STRING with a leading 0 byte for the unused-bits count.
     */
    static byte[] bits(byte[] content) {
        return tlv(3, b(0), content);
    }

    /** SEQUENCE { INTEGER modulus, INTEGER exponent } of an RSA public key. */
    public static byte[] keyDer(RSAPublicKey key) {
        // toByteArray is two's complement, so a modulus with its top bit set gains a leading 0x00
        // byte and the INTEGER stays positive.
        return tlv(0x30, tlv(2, key.getModulus().toByteArray()), tlv(2, key.getPublicExponent().toByteArray()));
    }

    /** A certificate laid out as DerCertificate reads it with the (empty) TlvTags: no algorithm identifiers. */
    public static byte[] certificate(byte[] publicKey, int versionTag, int optionalTag) {
        // The issuer has two RDN sets, the second holding "Root"; the subject has one.
        byte[] issuer = tlv(0x30, tlv(0x31, tlv(0x30, tlv(0x13, "Issuer".getBytes()))), tlv(0x31, tlv(0x30, tlv(0x13, "Root".getBytes()))));
        byte[] validity = tlv(0x30, tlv(0x17, "241120103015Z".getBytes()), tlv(0x17, "251130113520Z".getBytes()));
        byte[] subject = tlv(0x30, tlv(0x31, tlv(0x30, tlv(0x0C, "Subject".getBytes()))));
        // Version under versionTag, serial 0x1234, then issuer, validity, subject and key. Unique
        // ids follow as bit strings under 0xA1 and 0xA2, and the extensions under optionalTag. The
        // valid case passes 0xA0 and 0xA3.
        byte[] tbs = tlv(0x30, tlv(versionTag, tlv(2, b(2))), tlv(2, b(0x12, 0x34)), issuer, validity, subject,
                tlv(0x30, bits(publicKey)), tlv(0xA1, bits(b(0x11))), tlv(0xA2, bits(b(0x22))),
                tlv(optionalTag, tlv(0x30, tlv(0x30, tlv(4, "ext".getBytes())))));
        // The certificate is SEQUENCE { tbs, BIT STRING signature }, with no algorithm identifier
        // between them.
        return tlv(0x30, tbs, bits(b(0x5A, 0x5B)));
    }

    public static KeyPair rsaKeys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // A 2048-bit key gives a 256-byte modulus and signature, which the length checks below
        // rely on.
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    public static byte[] sign(KeyPair keys, byte[] message) throws Exception {
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(keys.getPrivate());
        signature.update(message);
        return signature.sign();
    }

    @Test
    public void verifierChecksSha1WithRsaSignatures() throws Exception {
        KeyPair keys = rsaKeys();
        DerIntegerPair key = new DerIntegerPair(keyDer((RSAPublicKey) keys.getPublic()));
        byte[] message = "engine-database".getBytes();
        byte[] signature = sign(keys, message);
        // 0 means verified; any other value is a failure.
        assertEquals(0, new Verifier().verify(key, message, signature));

        byte[] changedMessage = "engine-databasf".getBytes();
        assertNotEquals(0, new Verifier().verify(key, changedMessage, signature));
        byte[] changedSignature = signature.clone();
        // A single flipped bit inside the signature must fail.
        changedSignature[100] ^= 1;
        assertNotEquals(0, new Verifier().verify(key, message, changedSignature));
        // a signature of another length, or not below the modulus, is no signature under this key
        assertEquals(-1, new Verifier().verify(key, message, new byte[255]));
        // All 0xFF is 2^2048 - 1, which is not below the modulus.
        byte[] tooLarge = new byte[256];
        java.util.Arrays.fill(tooLarge, (byte) 0xFF);
        assertEquals(-1, new Verifier().verify(key, message, tooLarge));
    }

    /**
     * Little-endian 32-bit words: index 0 is the lowest. intValue keeps the low 32 bits of each
     * shift.
     */
    static int[] words(BigInteger value, int count) {
        int[] words = new int[count];
        for (int i = 0; i < count; i++) {
            words[i] = value.shiftRight(32 * i).intValue();
        }
        return words;
    }

    /**
     * Reverses words. The & 0xFFFFFFFFL treats each word as unsigned, so negative ints do not
     * sign-extend.
     */
    static BigInteger big(int[] words) {
        BigInteger value = BigInteger.ZERO;
        for (int i = words.length - 1; i >= 0; i--) {
            value = value.shiftLeft(32).or(BigInteger.valueOf(words[i] & 0xFFFFFFFFL));
        }
        return value;
    }

    @Test
    public void montgomeryProductsMatchBigIntegerForTopBitModuli() {
        // The fixed seed makes the 40 rounds repeatable.
        java.util.Random random = new java.util.Random(7);
        ModularArithmetic arithmetic = new ModularArithmetic();
        // R = 2^64 for a two-word modulus.
        BigInteger r = BigInteger.ONE.shiftLeft(64);
        for (int round = 0; round < 40; round++) {
            // Bit 63 gives a full two-word modulus; bit 0 makes it odd, so it is invertible mod R.
            BigInteger m = new BigInteger(64, random).setBit(63).setBit(0);
            // intValue keeps the low word of -m^-1 mod 2^64, which is -m^-1 mod 2^32, the per-word
            // constant.
            int inverse = m.modInverse(r).negate().intValue();
            BigInteger a = new BigInteger(32, random);
            BigInteger b = new BigInteger(64, random).mod(m);
            // t < m·R, the input range a reduction accepts.
            BigInteger t = new BigInteger(128, random).mod(m.multiply(r));
            // a one-word multiplicand against a two-word modulus, and the reduction of a double-width value
            assertEquals(a.multiply(b).multiply(r.modInverse(m)).mod(m), big(arithmetic.montgomeryReduce(words(a, 1), words(b, 2), words(m, 2), inverse, 2)));
            // Given a single four-word value, montgomeryMultiply reduces it to t·R^-1 mod m.
            assertEquals(t.multiply(r.modInverse(m)).mod(m), big(arithmetic.montgomeryMultiply(words(t, 4), words(m, 2), inverse, 2)));
        }
    }

    @Test
    public void readerParsesEachTypeAndRejectsMalformedInput() throws Exception {
        DerReader reader = new DerReader();
        // Content 0xFF reads as true and 0 as false.
        assertTrue(reader.parseBoolean(b(1, 1, 0xFF), 0).booleanValue);
        assertFalse(reader.parseBoolean(b(1, 1, 0), 0).booleanValue);
        // Parsing starts at offset 1, past the leading 9; big-endian content 01 00 is 256.
        DerTlv integer = reader.parseInteger(b(9, 2, 2, 1, 0), 1);
        assertEquals(256, integer.intValue);
        assertEquals(4, integer.headerLength);
        assertArrayEquals(b(1, 0), integer.content);
        // Content 01 80 is 0x180 = 384: the 0x80 byte is added unsigned, not as -128.
        assertEquals(0x180, reader.parseInteger(b(2, 2, 1, 0x80), 0).intValue);
        // Long form 0x81: one length byte follows, here 200.
        assertEquals(200, reader.parseLength(b(0x81, 200), 0).contentLength);
        // Long form 0x82: two bytes, 0x012C = 300. headerLength counts all three length bytes.
        DerTlv longLength = reader.parseLength(b(0x82, 1, 0x2C), 0);
        assertEquals(300, longLength.contentLength);
        assertEquals(3, longLength.headerLength);
        assertArrayEquals("ab".getBytes(), reader.parseOctetString(b(4, 2, 'a', 'b'), 0).content);
        // The first content byte 0 is the unused-bits count and is left out of content.
        DerTlv bitString = reader.parseBitString(b(3, 2, 0, 0xAB), 0);
        assertArrayEquals(b(0xAB), bitString.content);
        assertEquals(4, bitString.headerLength);
        // The tag number comes from the low bits: 0xA3 (constructed) gives 3, and 0x81 (primitive)
        // gives 1.
        assertEquals(3, reader.parseContextTag(b(0xA3, 0), 0).contextTag);
        assertEquals(1, reader.parseContextTag(b(0x81, 0), 0).contextTag);
        assertArrayEquals(b(0x2A, 3), reader.parseObjectIdentifier(b(6, 2, 0x2A, 3), 0).content);
        // 0x81 0x01 is the long form of length 1, so the header is three bytes.
        DerTlv sequence = reader.parseSequence(b(0x30, 0x81, 1, 5), 0);
        assertEquals(3, sequence.headerLength);
        assertEquals(1, sequence.contentLength);
        // Returns 0 when the two ranges match.
        assertEquals(0, reader.compareBytes(b(1, 2, 3), 1, b(2, 3), 0, 2));
        // Ranges differing at index 1 of three give 2.
        assertEquals(2, reader.compareBytes(b(1, 2, 3), 0, b(1, 9, 3), 0, 3));

        // A wrong tag, a length of 2 instead of 1, and a length byte with no content.
        byte[][] wrong = {b(2, 1, 0), b(1, 2, 0, 0), b(1, 1)};
        for (byte[] data : wrong) {
            assertThrows(DerParseException.class, () -> reader.parseBoolean(data, 0));
        }
        // An OCTET STRING tag handed to the INTEGER parser.
        assertThrows(DerParseException.class, () -> reader.parseInteger(b(4, 1, 0), 0));
        // A declared length of 5 runs past the single content byte.
        assertThrows(DerParseException.class, () -> reader.parseOctetString(b(4, 5, 1), 0));
        // An empty BIT STRING lacks the unused-bits byte.
        assertThrows(DerParseException.class, () -> reader.parseBitString(b(3, 0), 0));
        // 0x30 is a universal SEQUENCE tag, not a context-specific one.
        assertThrows(DerParseException.class, () -> reader.parseContextTag(b(0x30, 0), 0));
        // Tag 5 is not OBJECT IDENTIFIER.
        assertThrows(DerParseException.class, () -> reader.parseObjectIdentifier(b(5, 0), 0));
        // 256 content bytes are declared but only one is present.
        assertThrows(DerParseException.class, () -> reader.parseSequence(b(0x30, 0x82, 1, 0, 0), 0));
        // Offset 1 lies past the end of the one-byte array.
        assertThrows(DerParseException.class, () -> reader.parseSequence(b(0x30), 1));
    }

    @Test
    public void integerPairDecodesWordsAndRejectsBadStructure() throws Exception {
        // The sign byte is dropped and 01 02 03 04 05 is packed into little-endian words, so
        // 0x02030405 is word 0 and 0x01 is word 1.
        DerIntegerPair pair = new DerIntegerPair(tlv(0x30, tlv(2, b(0, 1, 2, 3, 4, 5)), tlv(2, b(3))));
        assertArrayEquals(new int[]{0x02030405, 1}, pair.firstValue);
        assertEquals(2, pair.firstWordCount);
        assertArrayEquals(new int[]{3}, pair.secondValue);
        // A 1600-bit value needs 50 words; the zero byte that toByteArray prepends must not add a
        // word.
        byte[] big = new BigInteger(1, new byte[200]).setBit(1599).toByteArray();
        assertEquals(50, new DerIntegerPair(tlv(0x30, tlv(2, big), tlv(2, b(1)))).firstValue.length);

        // 2080 bits is 65 words and must be refused, while the 1600 bits above were accepted.
        byte[] tooLong = new BigInteger(1, new byte[260]).setBit(2079).toByteArray();
        // Null input, a SET tag, a length past the end, a truncated two-byte length, the over-long
        // integer, and an OCTET STRING where an INTEGER belongs.
        byte[][] bad = {null, b(0x31, 0), b(0x30, 5, 2, 1, 1), b(0x30, 0x82, 1), tlv(0x30, tlv(2, tooLong), tlv(2, b(1))),
                tlv(0x30, tlv(4, b(1)), tlv(2, b(1)))};
        for (byte[] data : bad) {
            assertThrows(DerParseException.class, () -> new DerIntegerPair(data));
        }
    }

    @Test
    public void certificateNamesAndExtensionsParseWithTheTagsAsTheyAre() throws Exception {
        // A SEQUENCE of two INTEGERs as the key; 00 C1 01 decodes to the single word 0xC101.
        byte[] publicKey = tlv(0x30, tlv(2, b(0x00, 0xC1, 0x01)), tlv(2, b(3)));
        DerCertificate cert = new DerCertificate(certificate(publicKey, 0xA0, 0xA3));
        // serialNumber keeps the whole INTEGER element, tag and length included.
        assertArrayEquals(tlv(2, b(0x12, 0x34)), cert.serialNumber);
        // every attribute matches the first (empty) tag, so the last value of a name is its common name
        assertEquals("Root", new String(cert.issuerName.commonName));
        assertEquals("Subject", new String(cert.subjectName.commonName));
        // No attribute is stored as organization.
        assertNull(cert.issuerName.organization);
        // The parsed name length equals the raw issuer element's length.
        assertEquals(cert.issuerName.length, cert.issuer.length);
        // times are moved nine hours ahead
        assertEquals("241120193015Z", new String(cert.notBefore));
        assertEquals("251130203520Z", new String(cert.notAfter));
        assertArrayEquals(publicKey, cert.publicKey);
        assertArrayEquals(new int[]{0xC101}, new DerIntegerPair(cert.publicKey).firstValue);
        // The unique ids come out without their unused-bits byte.
        assertArrayEquals(b(0x11), cert.issuerUniqueId);
        assertArrayEquals(b(0x22), cert.subjectUniqueId);
        // certBytes is the OCTET STRING content of the extension entry.
        assertArrayEquals("ext".getBytes(), cert.extensions.certBytes);
        assertArrayEquals(b(0x5A, 0x5B), cert.signature);

        // The version must sit under context tag 0.
        assertThrows(DerParseException.class, () -> new DerCertificate(certificate(publicKey, 0xA1, 0xA3)));
        // The extensions must sit under context tag 3.
        assertThrows(DerParseException.class, () -> new DerCertificate(certificate(publicKey, 0xA0, 0xA4)));
        // An attribute value of string type 0x16 is refused in a name.
        byte[] name = tlv(0x30, tlv(0x31, tlv(0x30, tlv(0x16, "x".getBytes()))));
        assertThrows(DerParseException.class, () -> new DerNameParser(name, 0));
        // A SEQUENCE where the RDN SET (0x31) is required.
        assertThrows(DerParseException.class, () -> new DerNameParser(tlv(0x30, tlv(0x30, b(0))), 0));
        // A four-digit value under tag 0x18 is refused as a time.
        assertThrows(DerParseException.class, () -> cert.readUtcTime(tlv(0x18, "2411".getBytes()), 0));
    }

    @Test
    public void tlvAndAccessStructuresParse() throws Exception {
        byte[] entries = tlv(0x30, tlv(0x30, tlv(4, "v1".getBytes())), tlv(0x30, tlv(4, "v2".getBytes())));
        TlvParser parser = new TlvParser(entries, 0);
        // With two entries, certBytes holds the last entry's octet string.
        assertArrayEquals("v2".getBytes(), parser.certBytes);
        assertEquals(entries.length, parser.length);
        // An INTEGER where the entry's OCTET STRING is required.
        assertThrows(DerParseException.class, () -> new TlvParser(tlv(0x30, tlv(0x30, tlv(2, b(1)))), 0));

        // The first entry has an OID and a nested location whose 0x16 string is the URI; the
        // second has only an OID.
        X509StructureParser access = new X509StructureParser(tlv(0x30,
                tlv(0x30, tlv(6, b(0x2A, 3)), tlv(0x30, tlv(0x30, tlv(6, b(0x2B, 6)), tlv(0x16, "http://h/ca".getBytes())))),
                tlv(0x30, tlv(6, b(0x2A, 4)))));
        // oid comes from the last entry, while content and parameters come from the nested
        // location in the first.
        assertArrayEquals(b(0x2A, 4), access.oid);
        assertArrayEquals(b(0x2B, 6), access.content);
        assertEquals("http://h/ca", new String(access.parameters));
        // A location value with tag 4 instead of the string type is refused.
        assertThrows(DerParseException.class, () -> new X509StructureParser(tlv(0x30,
                tlv(0x30, tlv(6, b(0x2A)), tlv(0x30, tlv(0x30, tlv(6, b(0x2B)), tlv(4, b(1))))))));
        // An entry whose first element is not an OID.
        assertThrows(DerParseException.class, () -> new X509StructureParser(tlv(0x30, tlv(0x30, tlv(4, b(1))))));
    }

    @Test
    public void sha1AndHexMatchKnownValues() {
        // Known SHA-1 digests, in uppercase hex, of the empty string, "abc" and a 56-byte message.
        String[][] vectors = {
                {"", "DA39A3EE5E6B4B0D3255BFEF95601890AFD80709"},
                {"abc", "A9993E364706816ABA3E25717850C26C9CD0D89D"},
                {"abcdbcdecdefdefgefghfghighijhijkijkljklmklmnlmnomnopnopq", "84983E441C3BD26EBAAE4AA1F95129E5E54670F1"}};
        for (String[] vector : vectors) {
            Sha1Digest digest = new Sha1Digest();
            // The input is fed one byte at a time.
            for (byte c : vector[0].getBytes()) {
                digest.update(c);
            }
            // digest writes 20 bytes at the given offset and returns that count; the two leading
            // bytes stay unused.
            byte[] out = new byte[22];
            assertEquals(20, digest.digest(out, 2));
            assertEquals(vector[1], HexUtil.toHex(java.util.Arrays.copyOfRange(out, 2, 22)));
        }
        byte[] bytes = new byte[40];
        for (int i = 0; i < bytes.length; i++) {
            // i * 37 narrowed to a byte includes negative values, which must still come out as two
            // hex digits each.
            bytes[i] = (byte) (i * 37);
        }
        String hex = HexUtil.toHex(bytes);
        assertEquals(80, hex.length());
        assertArrayEquals(bytes, HexUtil.fromHex(hex.getBytes()));
        // fromHex accepts lowercase digits too.
        assertArrayEquals(bytes, HexUtil.fromHex(hex.toLowerCase().getBytes()));
        // An odd number of hex digits gives null.
        assertNull(HexUtil.fromHex("ABC".getBytes()));
    }
}
