package app.strings;

/** Holds the app's hidden strings: they stay hidden, so each decoding member returns its argument unchanged. */
public final class DecodedStrings {

    public static String decode(String s) {
        return s;
    }

    public static String decodeType(String s) {
        return s;
    }

    public static String decrypt(String s) {
        return s;
    }
}
