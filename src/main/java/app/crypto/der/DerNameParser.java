package app.crypto.der;

import app.common.util.text.Logger;

/**
 * Parses a name structure from a DER SEQUENCE OF SET entries.
 * <p>
 * Each entry's attribute type is matched against known tags; the matching
 * values are stored, with up to 10 values for {@link TlvTags#tagBefore}.
 */
public final class DerNameParser {

    /** Value of the attribute matching {@link TlvTags#tagNotAfter}. */
    public byte[] name = null;

    /** Value of the attribute matching {@link TlvTags#tagKeyUsage}. */
    public byte[] organization = null;

    /** Value of the attribute matching {@link TlvTags#tagAlgorithm}. */
    public byte[] commonName = null;

    /** Total bytes consumed by this name structure. */
    public int length = 0;

    /** DER reader used for parsing TLV elements. */
    public DerReader decoder = new DerReader();

    /** Values of attributes matching {@link TlvTags#tagBefore} (fewer than 10). */
    public byte[][] attributes = new byte[10][];

    /** Number of values stored in {@link #attributes}. */
    public int attributeCount = 0;

    /**
     * Parses a DER SEQUENCE of SET entries.
     * <p>
     * Each entry is a SET containing a SEQUENCE { type, value }. The method
     * iterates through all entries and stores the values of known types.
     *
     * @param der    DER data containing the name sequence
     * @param offset offset of the outer SEQUENCE tag
     * @throws DerParseException if the structure is invalid or has too many attributes
     */
    public DerNameParser(byte[] der, int offset) throws DerParseException {
        DerTlv nameSequence = this.decoder.parseSequence(der, offset);
        int totalLength = nameSequence.contentLength;
        int elementOffset = offset + nameSequence.headerLength;
        int totalParsed = 0;

        do {
            int rdnStart = elementOffset + totalParsed;

            // Validate SET tag (0x31)
            if (der[rdnStart] != 49) {
                throw new DerParseException(DerReader.unscramble(""));
            }

            // Parse SET length
            DerTlv rdnSet = this.decoder.parseLength(der, rdnStart + 1);
            rdnSet.headerLength += 1;
            int rdnLength = rdnSet.headerLength + rdnSet.contentLength;

            // Parse the inner SEQUENCE
            DerTlv avSequence = this.decoder.parseSequence(der, rdnStart + rdnSet.headerLength);
            int avOffset = rdnStart + rdnSet.headerLength + avSequence.headerLength;

            // Match the attribute type against the known tags
            if (this.decoder.compareBytes(TlvTags.tagAlgorithm, 0, der, avOffset, TlvTags.tagAlgorithm.length) == 0) {
                avOffset += TlvTags.tagAlgorithm.length;
                this.commonName = readValue(der, avOffset);
                avOffset += this.commonName.length + 2;
                rdnLength = avOffset - rdnStart;
            } else if (this.decoder.compareBytes(TlvTags.tagKeyUsage, 0, der, avOffset, TlvTags.tagKeyUsage.length) == 0) {
                avOffset += TlvTags.tagKeyUsage.length;
                this.organization = readValue(der, avOffset);
                avOffset += this.organization.length + 2;
                rdnLength = avOffset - rdnStart;
            } else if (this.decoder.compareBytes(TlvTags.tagBefore, 0, der, avOffset, TlvTags.tagBefore.length) == 0) {
                // Repeated attribute; fewer than 10 are allowed
                avOffset += TlvTags.tagBefore.length;
                this.attributes[this.attributeCount] = readValue(der, avOffset);
                avOffset += this.attributes[this.attributeCount].length + 2;
                rdnLength = avOffset - rdnStart;
                this.attributeCount++;
                if (this.attributeCount >= 10) {
                    throw new DerParseException(ModularArithmetic.unscramble(""));
                }
            } else if (this.decoder.compareBytes(TlvTags.tagNotAfter, 0, der, avOffset, TlvTags.tagNotAfter.length) == 0) {
                avOffset += TlvTags.tagNotAfter.length;
                this.name = readValue(der, avOffset);
                avOffset += this.name.length + 2;
                rdnLength = avOffset - rdnStart;
            }

            totalParsed += rdnLength;
        } while (totalParsed < totalLength && totalParsed >= 0);

        this.length = elementOffset + totalParsed - offset;

        // Builds a summary string; the result is discarded
        StringBuffer sb = new StringBuffer();
        sb.append(ModularArithmetic.unscramble(""));
        sb.append(this.name);
        sb.append(',');
        int i = 0;
        while (i < this.attributeCount) {
            sb.append(Logger.decode(""));
            sb.append(this.attributes[i]);
            i++;
            sb.append(',');
        }
        sb.append(ModularArithmetic.unscramble(""));
        sb.append(this.organization);
        sb.append(',');
        sb.append(Logger.decode(""));
        sb.append(this.commonName).toString().getBytes();
    }

    /**
     * Reads a string value (PrintableString or UTF8String) from DER data at the given offset.
     *
     * @param der    DER data
     * @param offset position of the tag byte
     * @return value content bytes
     * @throws DerParseException if the tag is not PrintableString (0x13) or UTF8String (0x0C)
     */
    public byte[] readValue(byte[] der, int offset) throws DerParseException {
        // 0x13 = PrintableString, 0x0C = UTF8String
        if (offset < 0 || offset + 1 >= der.length || (der[offset] != 0x13 && der[offset] != 0x0C)) {
            throw new DerParseException(Logger.decode(""));
        }
        int valueLength = der[offset + 1];
        if (valueLength < 0 || valueLength > der.length - offset - 2) {
            throw new DerParseException(Logger.decode(""));
        }
        byte[] value = new byte[valueLength];
        System.arraycopy(der, offset + 2, value, 0, valueLength);
        return value;
    }
}
