package app.exit;

import android.app.Activity;

import e.b.c.h_2;

public final class FinishActivityTask implements Runnable {
    public final ExitController holder;

    @Override
    public final void run() {
        Activity activity = (h_2) this.holder.activity;

        activity.moveTaskToBack(true);
        activity.finish();
        activity.finishAndRemoveTask();
        int compatField = e.h.b.a.b;
        activity.finishAffinity();

        System.exit(0);
    }

    public FinishActivityTask(ExitController holder) {
        this.holder = holder;
    }
}
