package app.web.log;

import android.util.Log;

/**
 * The web screen's logger. Every line goes out under the LOG_LCARE tag, prefixed with the simple
 * name of the class that logs it; nothing is written while logEnabled is false.
 */
public class AppLogger {

    /**
     * Class initialization creates the single logger once, on first access to instance.
     */
    public static class LoggerHolder {
        public static final AppLogger instance = new AppLogger();
    }

    public boolean logEnabled = true;

    private AppLogger() {
    }

    public String buildMessage(Class<?> cls, String message) {
        return "[" + cls.getSimpleName() + "] " + message;
    }

    public void debug(Class<?> cls, String message) {
        if (logEnabled) {
            Log.d("LOG_LCARE", buildMessage(cls, message));
        }
    }

    public void warn(Class<?> cls, String message) {
        if (logEnabled) {
            Log.w("LOG_LCARE", buildMessage(cls, message));
        }
    }
}
