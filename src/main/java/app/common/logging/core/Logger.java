package app.common.logging.core;

import android.util.Log;

/** Holds the app's hidden strings: they stay hidden, so each decoding member returns its argument unchanged. */
public final class Logger {

    public static String decode(String s) {
        return s;
    }

    public static void log(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }
}
