/*
 * Passes each message to BackgroundScanActivity.dispatch while holding the activity only through a
 * weak reference. Once the activity has been collected, incoming messages are dropped instead of
 * keeping it alive.
 */
package app.scan.task;

import android.os.Handler;
import android.os.Message;

import com.WellaVik.mVaccine.b2b2c.activity.BackgroundScanActivity;

import java.lang.ref.WeakReference;

public final class BackgroundHandler extends Handler {
    public final WeakReference activityRef;

    @Override
    public final void handleMessage(Message message) {
        BackgroundScanActivity activity = (BackgroundScanActivity) activityRef.get();
        if (activity != null)
            BackgroundScanActivity.dispatch(activity, message);
    }

    public BackgroundHandler(BackgroundScanActivity backgroundScanActivity) {
        activityRef = new WeakReference(backgroundScanActivity);
    }

}
