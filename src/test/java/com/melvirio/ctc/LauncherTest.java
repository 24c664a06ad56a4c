/*
 * Checks that the manifest declares exactly one launcher activity in this package, that it can be
 * created with the launcher intent, and that the running application is GlobalApplication.
 */
package com.melvirio.ctc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void launcherActivityOfTheManifestIsCreated() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
        assertEquals(1, found.size());
        // The class comes from the name the manifest gives; asSubclass throws ClassCastException
        // if it is not an Activity.
        Class<? extends Activity> launcher = Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);
        assertNotNull(Robolectric.buildActivity(launcher, main).create().get());
        // Robolectric creates the application class the manifest names, so this checks that entry.
        assertEquals(GlobalApplication.class, RuntimeEnvironment.getApplication().getClass());
    }
}
