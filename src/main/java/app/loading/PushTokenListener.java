/*
 * Completion listener for a task that yields a push token string. A successful result is written
 * to the pushToken field of the activity's application, cast to GlobalApplication. A failed task
 * leaves that field as it was, so readers may still find null.
 */
package app.loading;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import com.melvirio.ctc.GlobalApplication;
import com.melvirio.ctc.views.loading.LoadingActivity;

public final class PushTokenListener implements OnCompleteListener<String> {
    public final LoadingActivity activity;

    @Override
    public final void onComplete(Task<String> result) {
        // only a successful task stores its result on the application
        if (result.isSuccessful()) {
            ((GlobalApplication) activity.getApplication()).pushToken = result.getResult();
        }
    }

    public PushTokenListener(LoadingActivity activity) {
        this.activity = activity;
    }
}
