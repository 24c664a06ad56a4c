/*
 * Dialog button handler that dismisses the dialog, sets closing and finishes
 * BackgroundScanActivity with the CK_REMOTE result code for whoever started it. It does not touch
 * any notification.
 */
package app.scan.task;

import android.content.DialogInterface;

import com.WellaVik.mVaccine.b2b2c.activity.BackgroundScanActivity;
import com.solrelia.smartmedic.core.Constants;

public final class BackgroundExitListener implements DialogInterface.OnClickListener {
    public final BackgroundScanActivity activity;

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
        activity.setResult(Constants.CK_REMOTE);
        activity.closing = true;
        activity.finish();
    }

    public BackgroundExitListener(BackgroundScanActivity backgroundScanActivity) {
        this.activity = backgroundScanActivity;
    }

}
