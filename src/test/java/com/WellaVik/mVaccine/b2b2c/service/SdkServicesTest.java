/*
 * Robolectric tests for two services. The install service is started with one package name; it
 * scans as a foreground service and stops itself once the scan thread reports its end. The
 * isolation service's binder answers the enabled query directly, through its proxy and through
 * PathUtil. The second test also points CommonUtil's static config at that binder and restores
 * both static fields in finally.
 */
package com.WellaVik.mVaccine.b2b2c.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import app.messages.CommonUtil;
import app.messages.PathUtil;
import app.remote.RemoteIsolServiceProxy;
import app.remote.ScanConfig;

import com.WellaVik.mVaccine.b2b2c.activity.SdkScanTest;
import com.solrelia.smartmedic.core.SmartMedicJni;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class SdkServicesTest {

    @Test
    public void onInstallServiceScansInTheForegroundAndStopsItself() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OnInstallService.class).putExtra("", "com.example.added");
        ServiceController<OnInstallService> controller = Robolectric.buildService(OnInstallService.class, intent).create();
        // startCommand delivers the intent with flags 0 and start id 1.
        OnInstallService service = controller.startCommand(0, 1).get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        // ScanThread: without the native engine nothing is checked, and it reports the end
        SdkScanTest.await(() -> shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(service).isForegroundStopped());
        // The native engine was never loaded in this JVM, which is why nothing is scanned.
        assertFalse(SmartMedicJni.loaded);
    }

    @Test
    public void isolationServiceBinderAnswersWhetherTheProcessIsCompromised() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        IBinder binder = Robolectric.buildService(MvcIsolService.class).create().get().onBind(new Intent());
        ScanConfig config = ScanConfig.RemoteIsolServiceStub.asInterface(binder);
        // asInterface hands back the same local binder object instead of wrapping it.
        assertSame(binder, config);
        // the process file to read has a hidden (empty) path: the check finds nothing
        assertFalse(config.isEnabled());
        // The proxy sends the query as a transaction, so this answer comes through the stub's
        // onTransact.
        assertFalse(new RemoteIsolServiceProxy(binder).isEnabled());     // through onTransact
        assertFalse(PathUtil.checkConfig(config));
        // CommonUtil.checkRooting in running mode 2 would ask it, but first stops in the engine files' hidden names
        CommonUtil.config = config;
        CommonUtil.enabled = true;
        try {
            assertThrows(NullPointerException.class, () -> CommonUtil.checkRooting(context, false, new String[2], 2));
            // After the failed call SmartMedicJni.checkSUFile holds 2.
            assertEquals(2, SmartMedicJni.checkSUFile);
        } finally {
            // Resetting the static fields keeps later tests in the same JVM from reaching this
            // binder.
            CommonUtil.config = null;
            CommonUtil.enabled = false;
        }
    }
}
