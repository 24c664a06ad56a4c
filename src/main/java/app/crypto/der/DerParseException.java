package app.crypto.der;

/**
 * Checked exception thrown when DER-encoded structures cannot be parsed,
 * such as invalid tags, malformed lengths, or unexpected elements.
 */
public final class DerParseException extends Exception {

    /**
     * Creates a new DerParseException with the given message.
     *
     * @param message description of the parsing failure
     */
    public DerParseException(String message) {
        super(message);
    }
}
