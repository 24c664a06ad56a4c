/*
 * Dialog button handler that dismisses the dialog and raises skipRequested. Unlike the other
 * background listeners, it leaves the activity running and sets no result.
 */
package app.scan.task;

import android.content.DialogInterface;

import com.WellaVik.mVaccine.b2b2c.activity.BackgroundScanActivity;

public final class BackgroundSkipListener implements DialogInterface.OnClickListener {
    public final BackgroundScanActivity activity;

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
        activity.skipRequested = true;
    }

    public BackgroundSkipListener(BackgroundScanActivity backgroundScanActivity) {
        this.activity = backgroundScanActivity;
    }

}
