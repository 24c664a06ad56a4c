package app.scan.task;

import android.content.DialogInterface;

import app.messages.NotifyUtil;

import com.WellaVik.mVaccine.b2b2c.activity.BackgroundScanActivity;

public final class ResultExitListener implements DialogInterface.OnClickListener {
    public final BackgroundScanActivity activity;

    public ResultExitListener(BackgroundScanActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        activity.setResult(1210);
        activity.userResponded = true;
        activity.finish();
        BackgroundScanActivity.exitMode = 2;
        NotifyUtil.cancel(activity.getApplicationContext(), 12345);
    }
}
