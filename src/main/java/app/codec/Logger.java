package app.codec;

/** Holds the app's hidden strings: they stay hidden, so each decoding member returns its argument unchanged. */
public final class Logger {

    public static String unpack(String s) {
        return s;
    }
}
