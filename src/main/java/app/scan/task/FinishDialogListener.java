/*
 * Handles a dialog button on the background scan screen. It dismisses the dialog, sets the
 * exit-app result code, marks that the user answered, finishes the activity and removes the
 * scan-result notification.
 */
package app.scan.task;

import android.content.DialogInterface;

import app.messages.NotifyUtil;
import app.messages.ScanResultNotifier;

import com.WellaVik.mVaccine.b2b2c.activity.BackgroundScanActivity;
import com.solrelia.smartmedic.core.Constants;

public final class FinishDialogListener implements DialogInterface.OnClickListener {
    /**
     * Activity whose result, response flag and lifecycle this listener drives; fixed at
     * construction.
     */
    public final BackgroundScanActivity activity;

    public FinishDialogListener(BackgroundScanActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        activity.setResult(Constants.RT_EXIT_APP);
        activity.userResponded = true;
        activity.finish();
        NotifyUtil.cancel(activity.getApplicationContext(), ScanResultNotifier.NOTIFICATION_ID);
    }
}
