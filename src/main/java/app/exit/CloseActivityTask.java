/*
 * Runnable that shuts down the ExitController's activity, which must be an AppCompatActivity or
 * the cast throws: it backgrounds and finishes it and its task, then calls System.exit(0).
 */
package app.exit;

import android.app.Activity;

import androidx.appcompat.app.AppCompatActivity;

public final class CloseActivityTask implements Runnable {
    public final ExitController holder;

    @Override
    public final void run() {
        Activity activity = (AppCompatActivity) this.holder.activity;

        activity.moveTaskToBack(true);
        activity.finish();
        activity.finishAndRemoveTask();
        activity.finishAffinity();

        System.exit(0);
    }

    public CloseActivityTask(ExitController holder) {
        this.holder = holder;
    }
}
