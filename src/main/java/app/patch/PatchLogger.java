/*
 * Callback taking one log message string per addLog call.
 */
package app.patch;

public interface PatchLogger {

    void addLog(String msg);
}
