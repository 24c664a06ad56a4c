/*
 * Click handler with the same steps as RootingYesListener except the result code: it dismisses the
 * dialog, sets RT_YES_OR_NO as the activity result, records userResponded and sets static exitMode
 * to 1.
 */
package app.scan.task;

import android.content.DialogInterface;

import com.WellaVik.mVaccine.b2b2c.activity.BackgroundScanActivity;
import com.solrelia.smartmedic.core.Constants;

public final class RootingYesOrNoListener implements DialogInterface.OnClickListener {
    public final BackgroundScanActivity activity;

    public RootingYesOrNoListener(BackgroundScanActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        activity.setResult(Constants.RT_YES_OR_NO);
        activity.userResponded = true;
        BackgroundScanActivity.exitMode = 1;
    }
}
