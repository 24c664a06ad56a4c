/*
 * Shared single-instance Runnable that reads CodeReceiver.receivedCode, then ends the process with
 * exit status 0.
 */
package app.exit;

import com.melvirio.ctc.views.web.envaccine.CodeReceiver;

public final class ExitAppTask implements Runnable {
    public static final ExitAppTask instance = new ExitAppTask();

    @Override
    public final void run() {
        int code = CodeReceiver.receivedCode;
        System.exit(0);
    }
}
