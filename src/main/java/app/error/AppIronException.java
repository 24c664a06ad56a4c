/*
 * Checked exception that keeps a numeric code and text in public mutable fields. Its message is
 * always built from both fields, not taken from the superclass.
 */
package app.error;

public class AppIronException extends Exception {
    public int errorCode;
    public String errorMessage;

    public AppIronException(int code, String message) {
        this.errorCode = code;
        this.errorMessage = message;
    }

    @Override
    public String getMessage() {
        // Example: code 3 with text "bad" yields a message ending in [3][bad]. A later change to
        // either field changes what getMessage reports.
        return String.format("AppIronException Occurred: [%d][%s]", Integer.valueOf(this.errorCode), this.errorMessage);
    }
}
