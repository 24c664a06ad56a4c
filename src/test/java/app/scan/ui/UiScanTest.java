/*
 * Drives UiScanActivity and its DialogController under Robolectric: a full scan that ends with a
 * result code, the dialog listeners and tasks, ScanListener's counts, and result pages that fail
 * while loading their resources. heldScan swaps the AsyncTask executor for one that drops the
 * work, so the controller stays idle. Each test can then call listeners and runnables directly on
 * a live activity.
 */
package app.scan.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Resources;
import android.os.Looper;
import android.view.View;
import android.view.animation.RotateAnimation;

import com.WellaVik.mVaccine.b2b2c.activity.SdkScanTest;
import com.WellaVik.mVaccine.b2b2c.activity.UiScanActivity;
import com.solrelia.smartmedic.core.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class UiScanTest {

    @Test
    public void scanningPageRunsItsDialogControllerWhichEndsAtTheInvalidEngineFiles() throws Exception {
        UiScanActivity activity = Robolectric.buildActivity(UiScanActivity.class).setup().get();
        assertSame(activity.scanFragment, activity.getFragmentManager().findFragmentById(android.R.id.content));
        // Waiting for isFinishing lets the background scan reach its end before the result code is
        // read.
        SdkScanTest.await(activity::isFinishing);
        assertEquals(Constants.V_DB_FAIL, shadowOf(activity).getResultCode());
        assertTrue(activity.scanFragment.task.getStatus() == android.os.AsyncTask.Status.FINISHED);
        assertNull(activity.backButton);                                  // the back button has a hidden name
    }

    /** A scanning page whose DialogController is held before its background work. */
    static UiScanActivity heldScan() {
        // The executor accepts each task and never runs it, so DialogController's background work
        // never starts.
        ShadowPausedAsyncTask.overrideExecutor(work -> { });
        return Robolectric.buildActivity(UiScanActivity.class).setup().get();
    }

    @Test
    public void dialogListenersAndTasksActAsTheirCodesSay() {
        UiScanActivity activity = heldScan();
        DialogController controller = activity.scanFragment.task;
        // Each row is a listener code, the expected result code, the expected controller status,
        // and 1 if the activity should then be finishing. The rows run in order on one controller,
        // so once a row finishes the activity, the later rows expect it still to be finishing.
        int[][] steps = {{95, 1220, 1, 0}, {962, 1210, 1, 0}, {961, 1210, 2, 1}, {8041, 1230, 2, 1}, {939498, 1200, 2, 1}};
        for (int[] step : steps) {
            DialogController.createListener(controller, step[0]).onClick(null, 0);
            assertEquals(step[1], shadowOf(activity).getResultCode());
            assertEquals(step[2], controller.status);
            assertEquals(step[3] == 1, activity.isFinishing());
        }
        assertTrue(controller.isCancelled());                      // 8041 cancelled the scan task
        controller.animationView = new View(activity);
        // Calling run directly applies the task on the test thread at once, without posting it to
        // a looper; 9002 sets a rotation and 9001 clears it.
        new DialogTask(controller, 9002, null).run();
        assertTrue(controller.animationView.getAnimation() instanceof RotateAnimation);
        new DialogTask(controller, 9001, null).run();
        assertNull(controller.animationView.getAnimation());
        // the dialogs' texts are looked up by hidden names
        assertThrows(Resources.NotFoundException.class, () -> new DialogTask(controller, 800, null).run());
        // ScanListener: an item reported without a value is counted as scanned only
        ScanListener listener = new ScanListener(controller);
        listener.onScanStarted("", 1);
        listener.onItemScanned("com.example.one", null);
        assertEquals(1, controller.progress);
        assertEquals(0, controller.processed);
    }

    @Test
    public void resultPagesShownThroughShowPageStopAtTheirHiddenResources() {
        UiScanActivity activity = heldScan();
        DialogController controller = activity.scanFragment.task;
        // counts (9003): ScanResultFragment's layout has a hidden name
        new ScanResultRunnable(controller, 9003, 0, new int[]{5, 0, 0}).run();
        assertThrows(Resources.NotFoundException.class, () -> shadowOf(Looper.getMainLooper()).idle());
        // entries found (9002): AppListFragment reads the result store, whose SQL is hidden
        UiScanActivity other = heldScan();
        // showPage is called on a second held activity, and again the failure surfaces only when
        // the looper runs.
        other.showPage(9002, 0, null);
        assertThrows(StringIndexOutOfBoundsException.class, () -> shadowOf(Looper.getMainLooper()).idle());
        // The failure happens after ScanFragment has left the content slot, so the page swap was
        // already under way.
        assertFalse(other.getFragmentManager().findFragmentById(android.R.id.content) instanceof ScanFragment);
    }
}
