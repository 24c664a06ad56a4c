/*
 * Moves a byte index through the data using the lengths that DerReader returns. For parseSequence,
 * headerLength covers only the tag and length bytes, so the content length is added to skip a
 * whole element. parseObjectIdentifier's headerLength covers the whole element. Each match
 * overwrites a field, so after construction the fields hold the last values met, and any malformed
 * element raises DerParseException from the constructor.
 */
package app.crypto.der;

/**
 * 解析DER编码的SEQUENCE：每一项是一个OID，后面可以跟一个由(OID, IA5String或SEQUENCE)组成的SEQUENCE，
 * 最后解析到的值保存在字段中。
 */
public final class X509StructureParser {
    public DerReader reader;
    /**
     * The do-while always reads at least one entry, so oid is non-null after construction
     * succeeds. content and parameters stay null if no parameter SEQUENCE or no IA5String is met.
     */
    public byte[] oid;
    public byte[] content;
    public byte[] parameters;

    public X509StructureParser(final byte[] data) throws DerParseException {
        this.reader = new DerReader();
        this.oid = null;
        this.content = null;
        this.parameters = null;
        DerTlv rootTlv = this.reader.parseSequence(data, 0);
        int seqLen = rootTlv.contentLength;
        int currentIndex = rootTlv.headerLength;

        do {
            DerTlv firstTlv = this.reader.parseSequence(data, currentIndex);
            int subLength = firstTlv.contentLength;
            int entryIndex = firstTlv.headerLength + currentIndex;
            // 这里被解析出来的是oid
            DerTlv secondTlv = this.reader.parseObjectIdentifier(data, entryIndex);
            this.oid = new byte[secondTlv.contentLength];
            System.arraycopy(secondTlv.content, 0, this.oid, 0, secondTlv.contentLength);
            entryIndex += secondTlv.headerLength;
            int consumed = entryIndex - currentIndex;

            // OID之后还有 parameter
            if (consumed < firstTlv.headerLength + subLength) {
                // consumed is measured from the entry's start. Bytes left in the entry after the
                // OID are read as a parameter SEQUENCE.
                DerTlv thirdTlv = this.reader.parseSequence(data, entryIndex);
                int innerIndex = entryIndex + thirdTlv.headerLength;

                do {
                    // Only the item SEQUENCE header is skipped, since its content begins with the
                    // OID.
                    int oidIndex = this.reader.parseSequence(data, innerIndex).headerLength + innerIndex;

                    DerTlv innerOid = this.reader.parseObjectIdentifier(data, oidIndex);
                    this.content = new byte[innerOid.contentLength];
                    System.arraycopy(innerOid.content, 0, this.content, 0, innerOid.contentLength);

                    int valueIndex = oidIndex + innerOid.headerLength;

                    if (valueIndex < 0 || valueIndex >= data.length) {
                        throw new DerParseException(DerReader.unscramble(""));
                    }
                    int tag = data[valueIndex] & 255;
                    int endIndex;
                    // 22 是 IA5String 的标签
                    if (tag == 22) {
                        // The string's length is read with the bounds-checked helper, its content
                        // is copied into parameters, and endIndex moves past the string.
                        int lengthIndex = valueIndex + 1;
                        if (data[valueIndex] != 22) {
                            throw new DerParseException(DerReader.unscramble(""));
                        } else {
                            DerTlv stringTlv = readLength(this.reader, data, lengthIndex);
                            int dataIndex = lengthIndex + stringTlv.headerLength;
                            if (stringTlv.contentLength < 0 || stringTlv.contentLength > data.length - dataIndex) {
                                throw new DerParseException(DerReader.unscramble(""));
                            }
                            stringTlv.content = new byte[stringTlv.contentLength];
                            System.arraycopy(data, dataIndex, stringTlv.content, 0, stringTlv.contentLength);
                            stringTlv.headerLength = dataIndex + stringTlv.contentLength - valueIndex;
                            this.parameters = new byte[stringTlv.contentLength];
                            System.arraycopy(stringTlv.content, 0, this.parameters, 0, stringTlv.contentLength);
                            endIndex = stringTlv.headerLength + valueIndex;
                        }
                    } else if (tag == 48) {
                        // A nested SEQUENCE value is skipped whole, without being stored: start +
                        // header + content.
                        DerTlv sequenceTlv = this.reader.parseSequence(data, valueIndex);
                        endIndex = sequenceTlv.contentLength + sequenceTlv.headerLength + valueIndex;
                    } else {
                        throw new DerParseException(DerReader.unscramble(""));
                    }

                    innerIndex = endIndex;
                    if (innerIndex < 0) {
                        throw new DerParseException(DerReader.unscramble(""));
                    }
                    // Progress is counted from the entry's start, against the parameter header
                    // length plus the entry's content length.
                    consumed = innerIndex - currentIndex;
                }
                while (consumed < thirdTlv.headerLength + subLength);
            }

            // Moves to the next entry until the outer content end is reached.
            currentIndex += consumed;
            if (currentIndex < 0) {
                throw new DerParseException(DerReader.unscramble(""));
            }
        }
        while (currentIndex < rootTlv.headerLength + seqLen);
    }

    /**
     * Checks that all length bytes are present before parseLength reads them: 1 byte below 0x80, 2
     * bytes for 0x81, and 3 bytes for any other first byte, which parseLength reads as a two-byte
     * length. Example: 0x82 0x01 0x00 gives 256 with headerLength 3.
     */
    private static DerTlv readLength(final DerReader reader, final byte[] data, final int index)
            throws DerParseException {
        if (index < 0 || index >= data.length) {
            throw new DerParseException(DerReader.unscramble(""));
        }
        int first = data[index] & 255;
        int size = first < 128 ? 1 : (first == 129 ? 2 : 3);
        if (size > data.length - index) {
            throw new DerParseException(DerReader.unscramble(""));
        }
        return reader.parseLength(data, index);
    }

}
