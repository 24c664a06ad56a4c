package app.scan.task;

import android.content.DialogInterface;

import app.messages.NotifyUtil;

import com.WellaVik.mVaccine.b2b2c.activity.BackgroundScanActivity;

public final class FinishDialogListener implements DialogInterface.OnClickListener {
    public final BackgroundScanActivity activity;

    public FinishDialogListener(BackgroundScanActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        activity.setResult(1200);
        activity.userResponded = true;
        activity.finish();
        NotifyUtil.cancel(activity.getApplicationContext(), 12345);
    }
}
