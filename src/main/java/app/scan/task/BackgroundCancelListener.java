/*
 * Dialog button handler that dismisses the dialog, ends BackgroundScanActivity with the V_DB_FAIL
 * result and then removes the notification with ScanResultNotifier.NOTIFICATION_ID. closing is set
 * before finish, so the flag is already true while the activity winds down.
 */
package app.scan.task;

import android.content.DialogInterface;

import com.WellaVik.mVaccine.b2b2c.activity.BackgroundScanActivity;
import com.solrelia.smartmedic.core.Constants;

import app.messages.NotifyUtil;
import app.messages.ScanResultNotifier;

public final class BackgroundCancelListener implements DialogInterface.OnClickListener {
    public final BackgroundScanActivity activity;

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
        activity.setResult(Constants.V_DB_FAIL);
        activity.closing = true;
        activity.finish();
        NotifyUtil.cancel(activity.getApplicationContext(), ScanResultNotifier.NOTIFICATION_ID);
    }

    public BackgroundCancelListener(BackgroundScanActivity backgroundScanActivity) {
        this.activity = backgroundScanActivity;
    }

}
