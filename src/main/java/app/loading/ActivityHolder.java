/*
 * Wraps a LoadingActivity so ShowMessageTask, VersionCheckTask and ExitClickListener all reach the
 * same screen.
 */
package app.loading;

import app.exit.ActivityProvider;

import com.melvirio.ctc.views.loading.LoadingActivity;

public class ActivityHolder implements ActivityProvider {
    public final LoadingActivity activity;

    public ActivityHolder(LoadingActivity activity) {
        this.activity = activity;
    }
}
