/*
 * Starts the scan as soon as the fragment is created, using a controller that keeps a reference
 * back to this fragment. On destroy, it stops that controller's scanner, but only while the
 * controller reports it running.
 */
package app.scan.ui;

import android.app.Fragment;
import android.os.Bundle;

/** The page shown while the scan runs; its DialogController runs the scan. */
public final class ScanFragment extends Fragment {
    public final String tag = ScanFragment.class.getSimpleName();
    public DialogController task;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        task = new DialogController(this);
        task.execute();
    }

    @Override
    public void onDestroy() {
        // Each link is checked because the controller, or its scanner, may not exist yet when the
        // fragment goes away.
        if (task != null && task.scanner != null && task.running)
            task.scanner.stopScan();
        super.onDestroy();
    }
}
