/*
 * Click handler for a rooting dialog button: it dismisses the dialog, sets RT_YES as the activity
 * result, records that the user answered and sets the shared static exitMode to 1.
 */
package app.scan.task;

import android.content.DialogInterface;

import com.WellaVik.mVaccine.b2b2c.activity.BackgroundScanActivity;
import com.solrelia.smartmedic.core.Constants;

public final class RootingYesListener implements DialogInterface.OnClickListener {
    public final BackgroundScanActivity activity;

    public RootingYesListener(BackgroundScanActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        activity.setResult(Constants.RT_YES);
        activity.userResponded = true;
        BackgroundScanActivity.exitMode = 1;
    }
}
