package app.crypto.der;

public final class DerReader {
    public static String unscramble(final String text) {
        char[] chars = text.toCharArray();

        for (int i = chars.length - 1; i >= 0; i += -1) {
            chars[i] = (char) (chars[i] ^ '\u0003');
            if (--i < 0) {
                break;
            }

            chars[i] = (char) (chars[i] ^ ';');
        }

        return new String(chars);
    }

    private void checkRange(final byte[] data, final int offset, final int length) throws DerParseException {
        if (offset < 0 || length < 0 || offset > data.length || length > data.length - offset) {
            throw new DerParseException(unscramble(""));
        }
    }

    private DerTlv readLength(final byte[] data, final int startIndex) throws DerParseException {
        this.checkRange(data, startIndex, 1);
        int first = data[startIndex] & 255;
        this.checkRange(data, startIndex, first < 128 ? 1 : (first == 129 ? 2 : 3));
        return this.parseLength(data, startIndex);
    }

    /**
     * 解析布尔类型
     */
    public DerTlv parseBoolean(final byte[] data, final int startIndex) throws DerParseException {
        DerTlv derTlv = new DerTlv();
        // 当前起始索引
        int currentIndex = startIndex;
        this.checkRange(data, startIndex, 3);
        // 1 表示boolean类型标签。
        if (data[currentIndex++] != 1) {
            throw new DerParseException(unscramble(""));
        } else {
            if (data[currentIndex++] != 1) {
                throw new DerParseException(unscramble(""));
            } else {
                if (data[currentIndex++] == 0) {
                    derTlv.booleanValue = false;
                } else {
                    derTlv.booleanValue = true;
                }

                derTlv.headerLength = currentIndex - startIndex;
                return derTlv;
            }
        }
    }

    /**
     * 解析八位字节类型
     */
    public DerTlv parseOctetString(final byte[] data, final int startIndex) throws DerParseException {
        int indexNow = startIndex;
        this.checkRange(data, startIndex, 1);
        if (data[indexNow++] != 4) {
            throw new DerParseException(unscramble(""));
        } else {
            DerTlv tlv = this.readLength(data, indexNow);
            indexNow += tlv.headerLength;
            this.checkRange(data, indexNow, tlv.contentLength);
            tlv.content = new byte[tlv.contentLength];
            System.arraycopy(data, indexNow, tlv.content, 0, tlv.contentLength);
            indexNow += tlv.contentLength;
            tlv.headerLength = indexNow - startIndex;
            return tlv;
        }
    }

    /**
     * 解析整数
     */
    public DerTlv parseInteger(final byte[] data, final int startIndex) throws DerParseException {
        int currentIndex = startIndex;
        this.checkRange(data, startIndex, 1);
        if (data[currentIndex++] != 2) {
            throw new DerParseException(unscramble(""));
        } else {
            DerTlv derTlv = this.readLength(data, currentIndex);
            currentIndex += derTlv.headerLength;
            this.checkRange(data, currentIndex, derTlv.contentLength);

            derTlv.content = new byte[derTlv.contentLength];
            System.arraycopy(data, currentIndex, derTlv.content, 0, derTlv.contentLength);
            for (int i = 1; i <= derTlv.contentLength; ++i) {
                int shifted = ((i == 1 ? data[currentIndex++] : data[currentIndex++] & 255) << (derTlv.contentLength - i) * 8);
                derTlv.intValue += shifted;
            }

            derTlv.headerLength = currentIndex - startIndex;
            return derTlv;
        }
    }

    /**
     * 解析长度
     */
    public DerTlv parseLength(final byte[] data, final int startIndex) {
        DerTlv derTlv = new DerTlv();
        int currentIndex = startIndex;
        if ((data[currentIndex] & 255) < 128) {
            derTlv.contentLength = data[currentIndex++] & 255;
        } else {
            int lengthByte = data[currentIndex++] & 255;
            if (lengthByte == 129) {
                derTlv.contentLength = data[currentIndex++] & 255;
            } else {
                derTlv.contentLength = (data[currentIndex++] & 255) * 256;
                derTlv.contentLength += data[currentIndex++] & 255;
            }
        }

        derTlv.headerLength = currentIndex - startIndex;
        return derTlv;
    }

    /**
     * Returns the 1-based position of the first differing byte, or 0 if both ranges match.
     */
    public int compareBytes(final byte[] first, final int firstOffset, final byte[] second, final int secondOffset,
                            final int length) {
        for (int i = 0; i < length; ++i) {
            byte firstByte = first[firstOffset + i];
            byte secondByte = second[secondOffset + i];
            if (firstByte != secondByte) {
                return i + 1;
            }
        }

        return 0;
    }

    public DerTlv parseBitString(final byte[] data, final int startIndex) throws DerParseException {
        int currentIndex = startIndex;
        this.checkRange(data, startIndex, 1);
        if (data[currentIndex++] != 3) {
            throw new DerParseException(unscramble(""));
        } else {
            DerTlv derTlv = this.readLength(data, currentIndex);
            currentIndex += derTlv.headerLength;
            if (derTlv.contentLength < 1) {
                throw new DerParseException(unscramble(""));
            }
            this.checkRange(data, currentIndex, derTlv.contentLength);
            // unused-bits byte
            byte unusedBits = data[currentIndex++];

            --derTlv.contentLength;
            derTlv.content = new byte[derTlv.contentLength];
            System.arraycopy(data, currentIndex, derTlv.content, 0, derTlv.contentLength);
            derTlv.headerLength = currentIndex + derTlv.contentLength - startIndex;
            return derTlv;
        }
    }

    public DerTlv parseContextTag(final byte[] data, int startIndex) throws DerParseException {
        this.checkRange(data, startIndex, 1);
        int tag = data[startIndex++] & 255;
        if (tag >>> 6 != 2) {
            throw new DerParseException(unscramble(""));
        } else {
            if (tag >>> 5 == 4) {
                tag -= 128;
            } else {
                tag -= 160;
            }

            DerTlv derTlv = this.readLength(data, startIndex);
            this.checkRange(data, startIndex + derTlv.headerLength, derTlv.contentLength);
            ++derTlv.headerLength;
            derTlv.contextTag = tag;
            return derTlv;
        }
    }

    public DerTlv parseObjectIdentifier(final byte[] data, final int startIndex) throws DerParseException {
        int currentIndex = startIndex;
        this.checkRange(data, startIndex, 1);
        if (data[currentIndex++] != 6) {
            throw new DerParseException(unscramble(""));
        } else {
            DerTlv derTlv = this.readLength(data, currentIndex);
            currentIndex += derTlv.headerLength;
            this.checkRange(data, currentIndex, derTlv.contentLength);

            derTlv.content = new byte[derTlv.contentLength];
            System.arraycopy(data, currentIndex, derTlv.content, 0, derTlv.contentLength);
            currentIndex += derTlv.contentLength;
            derTlv.headerLength = currentIndex - startIndex;
            return derTlv;
        }
    }

    /**
     * 解析SEQUENCE
     */
    public DerTlv parseSequence(final byte[] data, int startIndex) throws DerParseException {
        this.checkRange(data, startIndex, 1);
        if (data[startIndex++] != 48) {
            throw new DerParseException(unscramble(""));
        } else {
            DerTlv derTlv = this.readLength(data, startIndex);
            this.checkRange(data, startIndex + derTlv.headerLength, derTlv.contentLength);
            ++derTlv.headerLength;
            return derTlv;
        }
    }
}
