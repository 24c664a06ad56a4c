/*
 * Thread that, when started, calls resume on the ScanActivity's current scanner and then writes a
 * debug line if ToastUtils.logEnabled is set. If the scanner field is null, the run does nothing.
 */
package app.scan.task;

import android.util.Log;

import app.logging.Logger;
import app.messages.ToastUtils;

import com.WellaVik.mVaccine.b2b2c.activity.ScanActivity;
import com.solrelia.smartmedic.core.SmartMedicScannerImpl;

public final class ScanResumeThread extends Thread {
    public final ScanActivity activity;

    @Override
    public void run() {
        SmartMedicScannerImpl scanner = activity.scanner;
        if (scanner != null) {
            scanner.resume();
            if (ToastUtils.logEnabled)
                Log.d("ScanActivity", Logger.decode(""));
        }
    }

    public ScanResumeThread(ScanActivity activity) {
        super();
        this.activity = activity;
    }
}
