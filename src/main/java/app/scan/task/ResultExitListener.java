/*
 * Handles a dialog button the same way as FinishDialogListener but with the yes-or-no result code.
 * It also sets the shared static exitMode to 2 before cancelling the scan-result notification.
 */
package app.scan.task;

import android.content.DialogInterface;

import app.messages.NotifyUtil;
import app.messages.ScanResultNotifier;

import com.WellaVik.mVaccine.b2b2c.activity.BackgroundScanActivity;
import com.solrelia.smartmedic.core.Constants;

public final class ResultExitListener implements DialogInterface.OnClickListener {
    public final BackgroundScanActivity activity;

    public ResultExitListener(BackgroundScanActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        activity.setResult(Constants.RT_YES_OR_NO);
        activity.userResponded = true;
        activity.finish();
        // Static, so the value is seen by any code reading BackgroundScanActivity.exitMode, not
        // only this activity instance.
        BackgroundScanActivity.exitMode = 2;
        NotifyUtil.cancel(activity.getApplicationContext(), ScanResultNotifier.NOTIFICATION_ID);
    }
}
