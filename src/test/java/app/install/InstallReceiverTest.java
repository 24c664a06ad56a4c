/*
 * Checks under Robolectric that a package-added broadcast reaches InstallReceiver through the
 * manifest and that no service is started as a result.
 */
package app.install;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InstallReceiverTest {

    @Test
    public void packageAddedStopsAtTheEmptyLicenceKey() {
        Application app = RuntimeEnvironment.getApplication();
        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.added"));
        // Resolving the intent first proves that the manifest registers InstallReceiver for it, so
        // the empty-service assertion below reflects a broadcast that was actually received.
        assertEquals(InstallReceiver.class.getName(), app.getPackageManager().queryBroadcastReceivers(added, 0).get(0).activityInfo.name);
        app.sendBroadcast(added);
        // Broadcasts are delivered on the main looper, so it must be idled before any service the
        // receiver starts can be observed.
        shadowOf(Looper.getMainLooper()).idle();
        // the manifest's receiver got it, and without a licence key no install-time scan starts
        assertNull(shadowOf(app).getNextStartedService());
    }
}
