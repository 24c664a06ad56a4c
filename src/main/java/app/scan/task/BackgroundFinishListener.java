/*
 * Dialog button handler that finishes BackgroundScanActivity with RT_EXIT_APP, like
 * BackgroundDoneListener, and also cancels the notification with
 * ScanResultNotifier.NOTIFICATION_ID.
 */
package app.scan.task;

import android.content.DialogInterface;

import com.WellaVik.mVaccine.b2b2c.activity.BackgroundScanActivity;
import com.solrelia.smartmedic.core.Constants;

import app.messages.NotifyUtil;
import app.messages.ScanResultNotifier;

public final class BackgroundFinishListener implements DialogInterface.OnClickListener {
    public final BackgroundScanActivity activity;

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
        activity.setResult(Constants.RT_EXIT_APP);
        // Set before finish so the flag is already true while the activity winds down.
        activity.closing = true;
        activity.finish();
        NotifyUtil.cancel(activity.getApplicationContext(), ScanResultNotifier.NOTIFICATION_ID);
    }

    public BackgroundFinishListener(BackgroundScanActivity backgroundScanActivity) {
        this.activity = backgroundScanActivity;
    }

}
