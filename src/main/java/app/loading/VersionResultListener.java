package app.loading;

import android.app.Activity;

import c.f.a.b.n.d;
import c.f.a.b.n.i_2;

import com.melvirio.ctc.GlobalApplication;
import com.melvirio.ctc.views.loading.LoadingActivity;

public final class VersionResultListener implements d {
    public final LoadingActivity activity;

    @Override
    public final void a(i_2 result) {
        Activity activity = this.activity;
        // only a successful task stores its result on the application
        if (result.m()) {
            String value = (String) result.i();
            ((GlobalApplication) activity.getApplication()).taskResult = value;
        }
    }

    public VersionResultListener(LoadingActivity activity) {
        this.activity = activity;
    }
}
