/*
 * Covers message output under Robolectric: LogReceiver's log lines for result codes, ToastUtils'
 * toasts and its two static switches, OverlayDetector's empty results, and CommonUtil.checkRooting
 * releasing scanLock after it fails. Logs and toasts are read back through Robolectric's ShadowLog
 * and ShadowToast.
 */
package app.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;

import app.debug.LogReceiver;
import app.integrity.OverlayDetector;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SdkMessagesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void logReceiverLogsTheResultCodeAndItsMeaning() {
        // Two explicit broadcasts go to LogReceiver, each carrying one code; idling the main
        // looper delivers both before the logs are read.
        context.sendBroadcast(new Intent(context, LogReceiver.class).putExtra("", 1010));
        context.sendBroadcast(new Intent(context, LogReceiver.class).putExtra("", 7));
        shadowOf(Looper.getMainLooper()).idle();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("");
        // 1010 is a known code: its line is followed by the (hidden) meaning; 7 only by its number
        assertEquals("1010", logs.get(0).msg);
        assertEquals(Log.ERROR, logs.get(0).type);
        assertEquals("", logs.get(1).msg);
        assertEquals("7", logs.get(2).msg);
        assertEquals(3, logs.size());
    }

    @Test
    public void toastUtilsShowsAToastForEachTypeItHandles() {
        // Seven types are shown but the count is six, so one of these types produces no toast.
        for (int type : new int[]{15, 9, 5, 14, 12, 13, 7})
            ToastUtils.showMessage(context, type);
        assertEquals(6, ShadowToast.shownToastCount());
        // With longToastsEnabled off, only one of 5, 14 and 12 still shows a toast, taking the
        // count from 6 to 7.
        ToastUtils.longToastsEnabled = false;
        ToastUtils.showMessage(context, 5);
        ToastUtils.showMessage(context, 14);
        ToastUtils.showMessage(context, 12);
        assertEquals(7, ShadowToast.shownToastCount());
        // With enabled off, type 15 shows no toast and the count stays at 7.
        ToastUtils.enabled = false;
        ToastUtils.showMessage(context, 15);
        assertEquals(7, ShadowToast.shownToastCount());
        // Both flags are static, so they are set back for the other tests running in this JVM.
        ToastUtils.enabled = ToastUtils.longToastsEnabled = true;
    }

    @Test
    public void overlayDetectorFindsNoOverlayApps() {
        // the display service's name is hidden: no display is read
        assertTrue(OverlayDetector.collectOverlayApps(context).isEmpty());
        assertEquals(0, OverlayDetector.loadBlacklist(context).length);
    }

    @Test
    public void scanReleasesItsLockWhenTheEngineDatabaseStaysBroken() {
        // the engine's bundled files are absent here: the database check fails again inside the catch
        assertThrows(NullPointerException.class, () -> CommonUtil.checkRooting(context, false, new String[2], 0));
        // scanLock is static, so a lock left held by the failed call would carry over to later
        // calls; this assertion checks that it was released.
        assertFalse(CommonUtil.scanLock.isLocked());
    }
}
