/*
 * Checked exception holding only a message, plus a static two-key XOR character decoder.
 */
package app.patch;

public final class PatchParseException extends Exception {

    /**
     * The error argument is not stored; only the message reaches the superclass.
     */
    public PatchParseException(int error, String message) {

        super(message);
    }

    public static String decode(String s) {

        char[] chars = new char[s.length()];

        int t = s.length() - 1;
        while (t >= 0) {
            char c = s.charAt(t);
            chars[t--] = (char) (c ^ 0x2b);
            if (t < 0)
                break;
            // Keys alternate backward from the end: 0x2b on the last index, 2 on the one before.
            chars[t] = (char) (s.charAt(t--) ^ 2);
        }
        return new String(chars);
    }
}
