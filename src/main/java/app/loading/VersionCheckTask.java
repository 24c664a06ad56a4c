/*
 * Runnable that sends an implicit broadcast with the action "ACTION_VERSION_CHECK" from the
 * loading activity, reaching whichever receivers are registered for it.
 */
package app.loading;

import android.content.Intent;

public final class VersionCheckTask implements Runnable {
    public final ActivityHolder holder;

    @Override
    public final void run() {
        this.holder.activity.sendBroadcast(new Intent("ACTION_VERSION_CHECK"));
    }

    public VersionCheckTask(ActivityHolder holder) {
        this.holder = holder;
    }
}
