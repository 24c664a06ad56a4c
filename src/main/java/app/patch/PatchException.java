/*
 * Checked exception carrying an integer error code, optionally with a superclass message.
 */
package app.patch;

public final class PatchException extends Exception {
    public int errorCode = 0;

    public PatchException(int errorCode) {
        this.errorCode = errorCode;
    }

    public PatchException(int errorCode, String msg) {
        super(msg);
        this.errorCode = errorCode;
    }
}
