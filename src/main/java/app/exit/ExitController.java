package app.exit;

import android.app.Activity;

/**
 * Holds the activity that the exit tasks close.
 */
public class ExitController implements ActivityProvider {
    public final Activity activity;

    public ExitController(Activity activity) {
        this.activity = activity;
    }
}
