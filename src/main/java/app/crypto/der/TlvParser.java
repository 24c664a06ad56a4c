/*
 * Parses one DER-encoded sequence starting at a given offset, walking its entries and copying
 * selected octet-string contents into public byte-array fields. The constructor does all the work
 * with one DerReader: it reads the outer sequence header, then for each entry reads its header,
 * matches the bytes that follow against TlvTags constants in a fixed order, and extracts the value
 * the first matching branch expects. Fields whose tag never matches stay null, and length records
 * how many bytes past the start offset were consumed.
 */
package app.crypto.der;

import static app.crypto.der.TlvTags.tagExtensions;
import static app.crypto.der.TlvTags.tagIssuer;
import static app.crypto.der.TlvTags.tagPublicKey;
import static app.crypto.der.TlvTags.tagSerial;
import static app.crypto.der.TlvTags.tagSignature;
import static app.crypto.der.TlvTags.tagSubject;
import static app.crypto.der.TlvTags.tagValidity;
import static app.crypto.der.TlvTags.tagVersion;

public final class TlvParser {
    public DerReader derReader = new DerReader();

    /**
     * Each of these stays null unless its branch ran; a repeated tag replaces the earlier copy
     * with a fresh array.
     */
    public byte[] certBytes = null;
    public byte[] signatureBytes = null;
    public byte[] publicKeyBytes = null;
    public byte[] serialBytes = null;
    public byte[] issuerBytes = null;
    public byte[] subjectBytes = null;
    public byte[] extensionBytes = null;

    /**
     * Total bytes consumed from the start offset, the outer header plus everything the loop
     * advanced over.
     */
    public int length;

    public TlvParser(final byte[] bytes, int start) throws DerParseException {
        // origin keeps the starting offset so consumption can be measured after start has moved.
        int origin = start;
        DerTlv tlv = this.derReader.parseSequence(bytes, start);
        // The loop stops once consumption reaches header plus content length, so a 2-byte header
        // with 300 bytes of content ends it at 302 or more.
        int sequenceLength = tlv.contentLength;
        int sequenceHeaderLength = tlv.headerLength;
        start += tlv.headerLength;
        int consumed;
        // walks the entries of the outer sequence until its content is used up
        do {
            // Each entry is read as a sequence and its header skipped, leaving start at the tag
            // bytes that pick the branch.
            tlv = this.derReader.parseSequence(bytes, start);
            start += tlv.headerLength;

            // A zero result from compareBytes selects a branch; branches are tried in this order
            // and only the first match runs.
            if (this.derReader.compareBytes(tagVersion, 0, bytes, start, tagVersion.length) == 0) {
                start += tagVersion.length;
                // The version branch reads its octet string directly, with no optional boolean
                // before it.
                DerTlv version = this.derReader.parseOctetString(bytes, start);
                start += version.headerLength;
                this.certBytes = new byte[version.content.length];
                System.arraycopy(version.content, 0, this.certBytes, 0, version.content.length);
            } else if (this.derReader.compareBytes(tagSerial, 0, bytes, start, tagSerial.length) == 0) {

                start += tagSerial.length;

                DerTlv tlv2 = this.derReader.parseOctetString(bytes, start);
                start += tlv2.headerLength;
                this.signatureBytes = new byte[tlv2.content.length];
                System.arraycopy(tlv2.content, 0, this.signatureBytes, 0, tlv2.content.length);

            } else if (this.derReader.compareBytes(tagSignature, 0, bytes, start, tagSignature.length) == 0) {
                start += tagSignature.length;
                // A 0x01 byte here, the DER BOOLEAN tag, marks an optional flag that is parsed
                // only so it can be stepped over before the octet string.
                if (bytes[start] == 0x01) {
                    DerTlv tlv3 = this.derReader.parseBoolean(bytes, start);
                    start += tlv3.headerLength;
                }

                DerTlv tlv4 = this.derReader.parseOctetString(bytes, start);
                start += tlv4.headerLength;

                this.publicKeyBytes = new byte[tlv4.content.length];
                System.arraycopy(tlv4.content, 0, this.publicKeyBytes, 0, tlv4.content.length);

            } else if (this.derReader.compareBytes(tagIssuer, 0, bytes, start, tagIssuer.length) == 0) {
                start += tagIssuer.length;
                if (bytes[start] == 0x01) {
                    DerTlv tlv5 = this.derReader.parseBoolean(bytes, start);
                    start += tlv5.headerLength;
                }

                DerTlv tlv6 = this.derReader.parseOctetString(bytes, start);
                start += tlv6.headerLength;

                // This branch hands the octet string content to X509StructureParser's constructor
                // instead of storing it in a field.
                new X509StructureParser(tlv6.content);
            } else if (this.derReader.compareBytes(tagValidity, 0, bytes, start, tagValidity.length) == 0) {
                start += tagValidity.length;
                if (bytes[start] == 0x01) {
                    DerTlv tlv5 = this.derReader.parseBoolean(bytes, start);
                    start += tlv5.headerLength;
                }

                DerTlv tlv6 = this.derReader.parseOctetString(bytes, start);
                start += tlv6.headerLength;

                this.serialBytes = new byte[tlv6.content.length];
                System.arraycopy(tlv6.content, 0, this.serialBytes, 0, tlv6.content.length);
            } else if (this.derReader.compareBytes(tagSubject, 0, bytes, start, tagSubject.length) == 0) {
                start += tagSubject.length;
                if (bytes[start] == 0x01) {
                    DerTlv tlv5 = this.derReader.parseBoolean(bytes, start);
                    start += tlv5.headerLength;
                }

                DerTlv tlv6 = this.derReader.parseOctetString(bytes, start);
                start += tlv6.headerLength;

                this.issuerBytes = new byte[tlv6.content.length];
                System.arraycopy(tlv6.content, 0, this.issuerBytes, 0, tlv6.content.length);
            } else if (this.derReader.compareBytes(tagPublicKey, 0, bytes, start, tagPublicKey.length) == 0) {
                start += tagPublicKey.length;
                if (bytes[start] == 0x01) {
                    DerTlv tlv5 = this.derReader.parseBoolean(bytes, start);
                    start += tlv5.headerLength;
                }

                DerTlv tlv6 = this.derReader.parseOctetString(bytes, start);
                start += tlv6.headerLength;

                this.subjectBytes = new byte[tlv6.content.length];
                System.arraycopy(tlv6.content, 0, this.subjectBytes, 0, tlv6.content.length);
            } else if (this.derReader.compareBytes(tagExtensions, 0, bytes, start, tagExtensions.length) == 0) {
                start += tagExtensions.length;
                if (bytes[start] == 0x01) {
                    DerTlv tlv5 = this.derReader.parseBoolean(bytes, start);
                    start += tlv5.headerLength;
                }

                DerTlv tlv6 = this.derReader.parseOctetString(bytes, start);
                start += tlv6.headerLength;

                this.extensionBytes = new byte[tlv6.content.length];
                System.arraycopy(tlv6.content, 0, this.extensionBytes, 0, tlv6.content.length);
            } else {
                // Unrecognized entries are skipped whole by adding the entry's content length
                // after its header.
                start += tlv.contentLength;
            }

            // A negative offset cannot index the array, so parsing aborts with DerParseException
            // instead of looping on.
            if (start < 0) {
                throw new DerParseException(DerReader.unscramble(""));
            }

            consumed = start - origin;
        } while (consumed < sequenceHeaderLength + sequenceLength);

        this.length = consumed;
    }
}
