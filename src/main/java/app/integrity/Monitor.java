/*
 * Declares the contract for an integrity monitor: starting and stopping with a reason, readiness
 * and activity queries, handler, interval and version settings, and environment checks, three of
 * which can throw ScanException.
 */
package app.integrity;

import android.os.Handler;

public interface Monitor {

    void start(String reason);
    void stop();
    void stopWithReason(String reason);
    boolean isActive();
    boolean isReady();

    void setHandler(Handler handler);
    void setCheckInterval(int minutes);

    boolean isEnabled();
    void setVersion(String version);
    String getVersion();
    String getStatus();

    boolean isEmulator() throws ScanException;
    boolean isDebuggable();
    boolean isHooked() throws ScanException;
    boolean isCompromised() throws ScanException;
    String getLastReport();

    /**
     * Callback pair: onEvent reports a message with an integer level, and onWarning passes a
     * threat description.
     */
    interface Listener {
        void onEvent(String message, int level);
        void onWarning(String threatInfo);
    }
}
