/*
 * Robolectric tests for a verifier that checks whether this app is debuggable and whether a
 * debugger is attached, and for a bound service that reports the last outcome over a raw Binder
 * call. One verifier is prepared and verified twice. With the default package info both checks
 * pass and the service answers 1; after the test sets FLAG_DEBUGGABLE the first check fails, the
 * service answers 0 and the configured message is logged. The second test shows prepare returning
 * false without a loaded package or for an absent one.
 */
package com.barun.appiron.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.IBinder;
import android.os.Parcel;

import app.service.AppIronService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppIronTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Sends the service's first transaction by hand the way an AIDL proxy does: interface token,
     * then readException to rethrow any remote exception, then the int result.
     */
    private static int askService(IBinder binder) throws Exception {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInterfaceToken("com.barun.appiron.android.service.IAppIronService");
        // transact returns false when the binder does not handle the call, which fails the test
        // here.
        assertTrue(binder.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0));
        reply.readException();
        return reply.readInt();
    }

    @Test
    public void verifierChecksDebuggableAndDebuggerAndTheServiceReportsIt() throws Exception {
        IBinder binder = Robolectric.buildService(AppIronService.class).create().get().onBind(new Intent());
        AppIron verifier = new AppIron(context);
        verifier.loadDefault(context);
        assertTrue(verifier.prepare());
        assertTrue(verifier.isAvailable());
        verifier.setMessage("integrity check failed");
        verifier.verify();
        assertTrue(verifier.isFirstValid());
        assertTrue(verifier.isSecondValid());
        assertTrue(AppIron.lastVerifyPassed());
        // The service reports the static last result, 1 after a passing verify.
        assertEquals(1, askService(binder));

        // a debuggable build fails the first check
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        // prepare runs again before the second verify, after the flag change.
        assertTrue(verifier.prepare());
        verifier.verify();
        assertFalse(verifier.isFirstValid());
        assertTrue(verifier.isSecondValid());
        assertFalse(AppIron.lastVerifyPassed());
        assertEquals(0, askService(binder));
        // The message given to setMessage is what gets logged under the verifier's tag when a
        // check fails.
        assertEquals("integrity check failed", ShadowLog.getLogsForTag("AppIron").get(0).msg);
    }

    @Test
    public void anAbsentOrUnloadedAppCannotBeVerified() {
        AppIron verifier = new AppIron(context);
        // With no package loaded prepare fails, and loading a package that is not installed fails
        // the same way.
        assertFalse(verifier.prepare());
        verifier.load("com.example.absent");
        assertFalse(verifier.prepare());
        assertFalse(verifier.isAvailable());
    }
}
