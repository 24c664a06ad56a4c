/*
 * Dialog handler that dismisses ScanActivity's own dialog, clears restartPending and scanning,
 * then starts a ScanResumeThread. The flags are cleared before the thread starts, so it sees them
 * already reset.
 */
package app.scan.task;

import android.content.DialogInterface;

import com.WellaVik.mVaccine.b2b2c.activity.ScanActivity;

public final class ScanRestartListener implements DialogInterface.OnClickListener {
    public final ScanActivity activity;

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        activity.dialog.dismiss();
        activity.restartPending = false;
        activity.scanning = false;
        (new ScanResumeThread(activity)).start();
    }

    public ScanRestartListener(ScanActivity activity) {
        this.activity = activity;
    }
}
