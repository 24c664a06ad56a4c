/*
 * Static helper that returns a copy of a string with each character XORed by one of two keys,
 * alternating from the end.
 */
package app.messages;

public final class DecoderThread extends Thread {

    public static String decode(String s) {
        char[] chars = new char[s.length()];

        int t = s.length() - 1;
        while (t >= 0) {
            char c = s.charAt(t);
            // The last index always uses 0x41 and the one before it 0x56. For length 3, indices 2,
            // 1 and 0 take 0x41, 0x56 and 0x41.
            chars[t--] = (char) (c ^ 0x41);
            if (t < 0)
                break;
            chars[t] = (char) (s.charAt(t--) ^ 0x56);
        }
        return new String(chars);
    }
}
