package lib.text.codec;

/** Holds the app's hidden strings: they stay hidden, so each decoding member returns its argument unchanged. */
public final class DecodedStrings {

    public static String decodeAction(String s) {
        return s;
    }

    public static String decodeMarker(String s) {
        return s;
    }

    public static String decodeType(String s) {
        return s;
    }
}
