/*
 * Opens the result log screen when a dialog button is pressed. It copies the background scan
 * activity's result data, mode, flag, title and count, plus one false flag, into the launch
 * intent. The screen is started for a result with request code 777, so its answer comes back to
 * the background scan activity's result callback; the dialog itself is not dismissed here.
 */
package app.scan.task;

import android.content.DialogInterface;
import android.content.Intent;

import app.logging.Logger;
import app.messages.DecoderThread;

import com.WellaVik.mVaccine.b2b2c.activity.BackgroundScanActivity;
import com.WellaVik.mVaccine.b2b2c.activity.ResultLogActivity;

public final class OpenResultLogListener implements DialogInterface.OnClickListener {
    public final BackgroundScanActivity activity;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent resultLogActivity = new Intent(activity, ResultLogActivity.class);
        resultLogActivity.putExtra(DecoderThread.decode(""), activity.resultData);
        resultLogActivity.putExtra(Logger.decode(""), false);
        resultLogActivity.putExtra(DecoderThread.decode(""), activity.resultMode);
        resultLogActivity.putExtra(Logger.decode(""), activity.resultFlag);
        resultLogActivity.putExtra(DecoderThread.decode(""), activity.resultTitle);
        resultLogActivity.putExtra(Logger.decode(""), activity.resultCount);
        activity.startActivityForResult(resultLogActivity, 777);
    }

    public OpenResultLogListener(BackgroundScanActivity activity) {
        this.activity = activity;
    }
}
