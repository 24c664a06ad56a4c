/*
 * Calls resume on the owning controller's scanner from a thread of its own, after logging under
 * the tag of the controller's fragment.
 */
package app.scan.ui;

import com.solrelia.smartmedic.core.SmartMedicScannerImpl;

import app.logging.Logger;
import app.messages.StringTriple;

public final class ScanResumeThread extends Thread {
    public final DialogController owner;
    public ScanResumeThread(DialogController owner) {
        super();
        this.owner = owner;
    }
    @Override
    public void run() {
        Logger.log(this.owner.fragment.tag, StringTriple.decode(""));
        SmartMedicScannerImpl scanner = this.owner.scanner;
        // The scanner may not exist yet, and in that case the thread only logs.
        if (scanner != null)
            scanner.resume();
    }
}
