package common.text;

/** Holds the app's hidden strings: they stay hidden, so each decoding member returns its argument unchanged. */
public final class DecodedStrings {

    public static String decode(String s) {
        return s;
    }

    public static String decodeMessage(String s) {
        return s;
    }
}
