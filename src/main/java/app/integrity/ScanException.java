/*
 * Checked exception that carries only a message, declared by the Monitor scan queries.
 */
package app.integrity;

public final class ScanException extends Exception
{
    public ScanException(final String s) {
        super(s);
    }
}
