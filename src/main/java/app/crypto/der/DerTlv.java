package app.crypto.der;

/**
 * Holds the result of parsing a single DER TLV (Tag-Length-Value) element.
 * <p>
 * After a parse, {@link #content} holds the payload bytes,
 * {@link #headerLength} is the offset advance reported by the reader, and
 * {@link #contentLength} is the payload size.
 */
final public class DerTlv {

    /** Offset advance reported by the reader for this element. */
    public int headerLength;

    /** Length of the content (value) portion in bytes. */
    public int contentLength;

    /** Value of an INTEGER read by the reader. */
    public int intValue;

    /** Context-specific tag number; callers expect 0 for the first element and 1 to 3 for optional ones. */
    public int contextTag;

    /** Raw content bytes of this TLV element. */
    public byte[] content;

    /** Value of a BOOLEAN read by the reader. */
    public boolean booleanValue;

    /**
     * Creates a new zeroed DerTlv.
     */
    public DerTlv() {
        this.headerLength = 0;
        this.contentLength = 0;
        this.intValue = 0;
        this.contextTag = 0;
        this.content = null;
        this.booleanValue = false;
    }
}
