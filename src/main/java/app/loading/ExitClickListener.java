/*
 * Dialog click listener that ignores which button was pressed: it backgrounds the held loading
 * activity, finishes it along with its task and affinity, then ends the process.
 */
package app.loading;

import android.app.Activity;
import android.content.DialogInterface;

public class ExitClickListener implements DialogInterface.OnClickListener {

    public final ActivityHolder holder;

    public ExitClickListener(ActivityHolder holder) {
        this.holder = holder;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Activity activity = this.holder.activity;

        activity.moveTaskToBack(true);
        activity.finish();
        activity.finishAndRemoveTask();
        activity.finishAffinity();

        System.exit(0);
    }
}
