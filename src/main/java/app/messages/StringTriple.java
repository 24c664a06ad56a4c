/*
 * Plain holder of three public strings, plus a static two-key XOR character decoder.
 */
package app.messages;

public final class StringTriple {

    public String key;
    public String tag;
    public String value;

    /**
     * The arguments come in key, value, tag order, which differs from the field declaration order,
     * so callers must pass value second.
     */
    public StringTriple(String key, String value, String tag) {
        this.key = key;
        this.value = value;
        this.tag = tag;
    }

    public static String decode(String s) {
        char[] chars = new char[s.length()];

        // Works backward from the last character: 0x6d applies to the last index and 0x59 to the
        // one before. For odd lengths, index 0 gets 0x6d.
        int t = s.length() - 1;
        while (t >= 0) {
            char c = s.charAt(t);
            chars[t--] = (char) (c ^ 0x6d);
            if (t < 0)
                break;
            chars[t] = (char) (s.charAt(t--) ^ 0x59);
        }
        return new String(chars);
    }
}
