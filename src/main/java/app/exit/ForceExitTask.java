/*
 * Shared single-instance Runnable that reads CodeReceiver.receivedCode, then stops the process
 * through System.exit(0).
 */
package app.exit;

import com.melvirio.ctc.views.web.envaccine.CodeReceiver;

public final class ForceExitTask implements Runnable {
    public static final ForceExitTask instance = new ForceExitTask();

    @Override
    public final void run() {
        int code = CodeReceiver.receivedCode;
        System.exit(0);
    }
}
