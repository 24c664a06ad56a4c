package app.loading;

import android.app.Activity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import com.melvirio.ctc.GlobalApplication;
import com.melvirio.ctc.views.loading.LoadingActivity;

public final class VersionResultListener implements OnCompleteListener<String> {
    public final LoadingActivity activity;

    @Override
    public final void onComplete(Task<String> result) {
        Activity activity = this.activity;
        // only a successful task stores its result on the application
        if (result.isSuccessful()) {
            String value = (String) result.getResult();
            ((GlobalApplication) activity.getApplication()).taskResult = value;
        }
    }

    public VersionResultListener(LoadingActivity activity) {
        this.activity = activity;
    }
}
