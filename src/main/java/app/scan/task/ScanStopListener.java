/*
 * Dialog handler that dismisses ScanActivity's dialog, stops the scanner if there is one, sets
 * stopRequested and posts message 16 to the activity's handler. The flag is set before the message
 * is sent, so whatever handles message 16 can already read it.
 */
package app.scan.task;

import android.content.DialogInterface;

import com.WellaVik.mVaccine.b2b2c.activity.ScanActivity;

public final class ScanStopListener implements DialogInterface.OnClickListener {
    public final ScanActivity activity;

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        activity.dialog.dismiss();
        if (activity.scanner != null)
            activity.scanner.stopScan();
        activity.stopRequested = true;
        activity.handler.sendEmptyMessage(16);
    }

    public ScanStopListener(ScanActivity scanActivity) {
        this.activity = scanActivity;
    }

}
