package app.crypto.der;

import app.common.util.text.Logger;

/**
 * Parses a DER-encoded certificate structure into its parts: two name structures,
 * two time values, bit strings and optional context-tagged elements.
 * The names are parsed with {@link DerNameParser}.
 */
public class DerCertificate {

    /** Bit string content of context element [1]. */
    public byte[] issuerUniqueId = null;

    /** Raw bytes of the INTEGER element following the first one. */
    public byte[] serialNumber = null;

    /** Raw bytes of the second name structure. */
    public byte[] subject = null;

    /** Second time value, reformatted as YYMMDDHHmmssZ. */
    public byte[] notAfter = null;

    /** Bit string content following the {@link TlvTags#tagAuthority} identifier. */
    public byte[] publicKey = null;

    /** First time value, reformatted as YYMMDDHHmmssZ. */
    public byte[] notBefore = null;

    /** Content of the final bit string. */
    public byte[] signature = null;

    /** Raw bytes of the first name structure. */
    public byte[] issuer = null;

    /** First parsed name structure. */
    public DerNameParser issuerName = null;

    /** Second parsed name structure. */
    public DerNameParser subjectName = null;

    /** Bit string content of context element [2]. */
    public byte[] subjectUniqueId = null;

    /** DER reader for parsing internal structures. */
    public DerReader reader;

    /** Parsed context element [3]. */
    public TlvParser extensions = null;

    /**
     * Parses a DER-encoded certificate.
     *
     * @param der DER-encoded certificate bytes
     * @throws DerParseException if the DER structure is invalid or unsupported
     */
    public DerCertificate(byte[] der) throws DerParseException {
        this.serialNumber = null;
        this.issuerName = null;
        this.subjectName = null;
        this.issuer = null;
        this.subject = null;
        this.notBefore = null;
        this.notAfter = null;
        this.publicKey = null;
        this.issuerUniqueId = null;
        this.subjectUniqueId = null;
        this.extensions = null;
        this.signature = null;
        this.reader = new DerReader();

        int offset = 0;

        // Parse outer SEQUENCE
        DerTlv certificateTlv = this.reader.parseSequence(der, offset);
        int headerLength = certificateTlv.headerLength;
        offset += headerLength;

        // Parse inner SEQUENCE; its content length bounds the optional elements below
        DerTlv tbsTlv = this.reader.parseSequence(der, offset);
        offset += tbsTlv.headerLength;
        int expectedLength = tbsTlv.contentLength;

        // The first element must be context tag [0]
        DerTlv versionTlv = this.reader.parseContextTag(der, offset);
        if (versionTlv.contextTag != 0) {
            throw new DerParseException(Logger.decodeMessage(""));
        }
        offset = offset + versionTlv.headerLength;

        // Skip the first INTEGER
        DerTlv versionValueTlv = this.reader.parseInteger(der, offset);
        offset += versionValueTlv.headerLength;

        // Copy the next INTEGER element
        DerTlv serialTlv = this.reader.parseInteger(der, offset);
        System.arraycopy(der, offset, this.serialNumber = new byte[serialTlv.headerLength], 0, serialTlv.headerLength);
        int issuerEnd = serialTlv.headerLength + offset;

        // Skip the identifier: either one of the known tags or a SEQUENCE
        int issuerTotalLength;
        if (this.reader.compareBytes(TlvTags.tagOcsp, 0, der, issuerEnd, TlvTags.tagOcsp.length) == 0) {
            issuerTotalLength = TlvTags.tagOcsp.length;
        } else if (this.reader.compareBytes(TlvTags.tagNonce, 0, der, issuerEnd, TlvTags.tagNonce.length) == 0) {
            issuerTotalLength = TlvTags.tagNonce.length;
        } else if (this.reader.compareBytes(TlvTags.tagCrl, 0, der, issuerEnd, TlvTags.tagCrl.length) == 0) {
            issuerTotalLength = TlvTags.tagCrl.length;
        } else {
            DerTlv algorithmTlv = this.reader.parseSequence(der, issuerEnd);
            issuerTotalLength = algorithmTlv.headerLength + algorithmTlv.contentLength;
        }
        issuerEnd += issuerTotalLength;

        // Parse the first name
        this.issuerName = new DerNameParser(der, issuerEnd);
        System.arraycopy(der, issuerEnd, this.issuer = new byte[this.issuerName.length], 0, this.issuerName.length);
        issuerEnd += this.issuerName.length;

        // Parse the SEQUENCE of time values
        DerTlv validityTlv = this.reader.parseSequence(der, issuerEnd);
        int validityOffset = validityTlv.headerLength + issuerEnd;

        // Parse the first time value
        this.notBefore = formatUtcTime(readUtcTime(der, validityOffset));
        validityOffset = validityOffset + this.notBefore.length + 2;

        // Parse the second time value
        this.notAfter = formatUtcTime(readUtcTime(der, validityOffset));
        validityOffset = validityOffset + this.notAfter.length + 2;

        // Parse the second name
        this.subjectName = new DerNameParser(der, validityOffset);
        System.arraycopy(der, validityOffset, this.subject = new byte[this.subjectName.length], 0, this.subjectName.length);
        validityOffset = validityOffset + this.subjectName.length;

        // Parse the SEQUENCE holding the identifier and bit string
        DerTlv publicKeyTlv = this.reader.parseSequence(der, validityOffset);
        validityOffset += publicKeyTlv.headerLength;

        // The identifier must match tagAuthority
        if (this.reader.compareBytes(TlvTags.tagAuthority, 0, der, validityOffset, TlvTags.tagAuthority.length) != 0) {
            throw new DerParseException(Logger.decodeMessage(""));
        }
        validityOffset += TlvTags.tagAuthority.length;

        // Parse the bit string
        DerTlv publicKeyBitTlv = this.reader.parseBitString(der, validityOffset);
        this.publicKey = new byte[publicKeyBitTlv.contentLength];
        System.arraycopy(publicKeyBitTlv.content, 0, this.publicKey, 0, publicKeyBitTlv.contentLength);
        validityOffset = validityOffset + publicKeyBitTlv.headerLength;

        // Parse up to three optional elements while inside the inner SEQUENCE
        if (validityOffset - headerLength < expectedLength) {
            validityOffset += skipElement(der, validityOffset);
        }
        if (validityOffset - headerLength < expectedLength) {
            validityOffset += skipElement(der, validityOffset);
        }
        if (validityOffset - headerLength < expectedLength) {
            validityOffset += skipElement(der, validityOffset);
        }

        // Skip the trailing identifier: either tagOcsp or a SEQUENCE
        int algorithmLength;

        if (this.reader.compareBytes(TlvTags.tagOcsp, 0, der, validityOffset, TlvTags.tagOcsp.length) == 0) {
            algorithmLength = TlvTags.tagOcsp.length;
        } else {
            DerTlv algorithmTlv = this.reader.parseSequence(der, validityOffset);
            algorithmLength = algorithmTlv.headerLength + algorithmTlv.contentLength;
        }
        validityOffset = validityOffset + algorithmLength;

        // Parse the final bit string
        DerTlv signatureTlv = this.reader.parseBitString(der, validityOffset);
        this.signature = new byte[signatureTlv.contentLength];
        System.arraycopy(signatureTlv.content, 0, this.signature, 0, signatureTlv.contentLength);
    }

    /**
     * Parses one optional context-tagged element ([1], [2] or [3]).
     *
     * @param der    DER data
     * @param offset offset of the context-tagged element
     * @return bytes to advance past the element
     * @throws DerParseException if the element type is unrecognized
     */
    public int skipElement(byte[] der, int offset) throws DerParseException {
        DerTlv contextTlv = this.reader.parseContextTag(der, offset);
        int contentOffset = offset + contextTlv.headerLength;
        int elementLength;

        switch (contextTlv.contextTag) {
            case 1:
                DerTlv bitTlv = this.reader.parseBitString(der, contentOffset);
                this.issuerUniqueId = new byte[bitTlv.contentLength];
                System.arraycopy(bitTlv.content, 0, this.issuerUniqueId, 0, bitTlv.contentLength);
                elementLength = contentOffset + bitTlv.headerLength;
                break;
            case 2:
                DerTlv valTlv = this.reader.parseBitString(der, contentOffset);
                this.subjectUniqueId = new byte[valTlv.contentLength];
                System.arraycopy(valTlv.content, 0, this.subjectUniqueId, 0, valTlv.contentLength);
                elementLength = contentOffset + valTlv.headerLength;
                break;
            case 3:
                TlvParser parser = new TlvParser(der, contentOffset);
                this.extensions = parser;
                elementLength = contentOffset + parser.length;
                break;
            default:
                throw new DerParseException(Logger.decodeMessage(""));
        }
        return elementLength - offset;
    }

    /**
     * Reads the value of a short-form UTCTime element (tag 0x17) in the DER data.
     *
     * @param der    DER data
     * @param offset offset of the tag byte
     * @return content bytes
     * @throws DerParseException if the tag is not 0x17
     */
    public byte[] readUtcTime(byte[] der, int offset) throws DerParseException {
        if (offset < 0 || offset + 1 >= der.length || der[offset] != 0x17) {
            throw new DerParseException(Logger.decodeText(""));
        }
        int lengthOffset = offset + 1;
        int valueLength = der[lengthOffset];
        if (valueLength < 0 || valueLength > der.length - lengthOffset - 1) {
            throw new DerParseException(Logger.decodeText(""));
        }
        byte[] value = new byte[valueLength];
        System.arraycopy(der, lengthOffset + 1, value, 0, valueLength);
        return value;
    }

    /**
     * Converts a UTCTime value (YYMMDDHHmmss) shifted by nine hours to the format YYMMDDHHmmssZ.
     * Carries overflow from the hour into the day, month and year.
     *
     * @param input UTCTime byte value
     * @return formatted byte array
     */
    private byte[] formatUtcTime(byte[] input) {
        String utcTime = new String(input);

        int year = Integer.parseInt(Logger.decodeText("") + utcTime.substring(0, 2));
        int month = Integer.parseInt(utcTime.substring(2, 4));
        int day = Integer.parseInt(utcTime.substring(4, 6));
        int hour = Integer.parseInt(utcTime.substring(6, 8));
        int minute = Integer.parseInt(utcTime.substring(8, 10));
        int second = Integer.parseInt(utcTime.substring(10, 12));

        // Apply timezone offset (+9 hours)
        hour += 9;
        int dayOverflow = 0;
        if (hour >= 24) {
            hour -= 24;
            dayOverflow = 1;
        }

        // Calculate days in the month
        int daysInMonth;
        if (month == 1 || month == 3 || month == 5 || month == 7 || month == 8 || month == 10 || month == 12) {
            daysInMonth = 31;
        } else if (month == 2) {
            if (year % 4 == 0 && year % 100 == 0 && year % 400 == 0) {
                daysInMonth = 29;
            } else if (year % 4 == 0 && year % 100 == 0 || year % 4 != 0) {
                daysInMonth = 28;
            } else {
                daysInMonth = 29;
            }
        } else {
            daysInMonth = 30;
        }

        // Apply day overflow from the hour shift
        day += dayOverflow;
        int monthOverflow = 0;

        int dayRemainder = day - daysInMonth;
        if (dayRemainder > 0) {
            day = dayRemainder;
            monthOverflow = 1;
        }
        month += monthOverflow;

        int yearOverflow = 0;
        if (month - 12 > 0) {
            yearOverflow = 1;
            month = 1;
        }
        year += yearOverflow;

        // Build output string
        String yearStr = Integer.toString(year % 100);
        if (yearStr.length() == 1) yearStr = "" + yearStr;
        String monthStr = Integer.toString(month);
        if (monthStr.length() == 1) monthStr = "" + monthStr;
        String dayStr = Integer.toString(day);
        if (dayStr.length() == 1) dayStr = "" + dayStr;
        String hourStr = Integer.toString(hour);
        if (hourStr.length() == 1) hourStr = "" + hourStr;
        String minuteStr = Integer.toString(minute);
        if (minuteStr.length() == 1) minuteStr = "" + minuteStr;
        String secondStr = Integer.toString(second);
        if (secondStr.length() == 1) secondStr = "" + secondStr;

        String result = new StringBuilder().insert(0, yearStr).append(monthStr).append(dayStr)
                .append(hourStr).append(minuteStr).append(secondStr).append('Z').toString();

        return result.getBytes();
    }
}
