package app.scan.task;

import android.content.DialogInterface;

import com.WellaVik.mVaccine.b2b2c.activity.BackgroundScanActivity;

public final class RootingYesListener implements DialogInterface.OnClickListener {
    public final BackgroundScanActivity activity;

    public RootingYesListener(BackgroundScanActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        activity.setResult(1220);
        activity.userResponded = true;
        BackgroundScanActivity.exitMode = 1;
    }
}
