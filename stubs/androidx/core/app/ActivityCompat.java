// Stands in for androidx.core.app.ActivityCompat (AndroidX Core, not served here): finishing
// the task's activities, as the web bridge's exit calls it.
package androidx.core.app;

import android.app.Activity;

public class ActivityCompat {
    public static void finishAffinity(Activity activity) {
        activity.finishAffinity();
    }
}
