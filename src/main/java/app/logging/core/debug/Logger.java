package app.logging.core.debug;

import android.util.Log;

/** Writes the SDK's debug lines with android.util.Log. */
public final class Logger {

    public static void log(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }
}
