package support.strings;

/** Holds the app's hidden strings: they stay hidden, so each decoding member returns its argument unchanged. */
public final class DecodedStrings {

    public static String selectedKey(String s) {
        return s;
    }

    public static String textKey(String s) {
        return s;
    }
}
