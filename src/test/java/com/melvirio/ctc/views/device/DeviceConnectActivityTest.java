/*
 * Robolectric tests for the device connect screen, opened for a thermometer reading with a
 * callback name, with the test radio switched on before each test. They cover a stored device
 * whose advert carries a reading that is returned to the caller, a search with no stored device
 * that offers a found device to register, a refused location permission that offers the app
 * settings or closes, and a stored device of unknown type. The stored device is a preference under
 * the phrType key. launch builds the screen with setup() and idles once so start-up work posted to
 * the main looper has run.
 */
package com.melvirio.ctc.views.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import app.ble.TestRadio;
import app.common.util.PreferenceUtils;
import app.device.register.ui.DeviceInfo;

import com.melvirio.ctc.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class DeviceConnectActivityTest {
    /**
     * The stored device and its advert share this address so the screen matches them.
     */
    private static final String ADDRESS = "00:11:22:33:44:55";
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TestRadio.on();
    }

    private DeviceConnectActivity launch() {
        Intent intent = new Intent(app, DeviceConnectActivity.class)
                .putExtra("phrType", "thermometer").putExtra("callbackFn", "onPhr");
        DeviceConnectActivity activity = Robolectric.buildActivity(DeviceConnectActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static String status(Activity activity) {
        // tvDevicePopup shows the status text the tests compare with ConnectStatus messages.
        return ((TextView) activity.findViewById(R.id.tvDevicePopup)).getText().toString();
    }

    @Test
    public void storedDeviceReadingIsReturnedAfterAQuietTick() throws Exception {
        // The stored entry is the DeviceInfo's string form under the phrType key.
        PreferenceUtils.saveString(app, "thermometer", new DeviceInfo("BC-03 A", ADDRESS, "BC-03", -50).toString());
        DeviceConnectActivity activity = launch();
        assertEquals(DeviceConnectActivity.ConnectStatus.DEVICE_SCAN.message, status(activity));

        // Hearing the stored device's advert lets the screen take its reading and finish.
        TestRadio.hear(TestRadio.advert("BC-03 A", ADDRESS, -50, 0x0E, 0x47));
        // Polls with real sleeps and no looper idling, up to 50 rounds of 100 ms, about 5 seconds.
        for (int i = 0; i < 50 && !activity.isFinishing(); i++) {
            Thread.sleep(100);
        }

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Bundle result = shadowOf(activity).getResultIntent().getExtras();
        assertEquals(36.6f, result.get("data1"));
        // Only data1 is set for this reading, e.g. 36.6 with data2 and data3 absent.
        assertNull(result.get("data2"));
        assertNull(result.get("data3"));
        assertEquals("onPhr", result.getString("callbackFn"));
        assertEquals("thermometer", result.getString("phrType"));
    }

    @Test
    public void withoutStoredDeviceTheSearchOffersTheStrongestToRegister() {
        DeviceConnectActivity activity = launch();
        Button search = activity.findViewById(R.id.btnDevicePopup);
        assertEquals(DeviceConnectActivity.ConnectStatus.DEVICE_NO_REGISTER.message, status(activity));
        assertEquals("기기 검색", search.getText().toString());

        // Three adverts at -70, -55 and -40; the dialog names the -55 one, not the stronger -40
        // one.
        TestRadio.scanner().addScanResult(TestRadio.advert("BC-03 B", "00:11:22:33:44:66", -70));
        TestRadio.scanner().addScanResult(TestRadio.advert("PTD400 C", "00:11:22:33:44:77", -55));
        TestRadio.scanner().addScanResult(TestRadio.advert("MightySat D", "00:11:22:33:44:88", -40));
        search.performClick();
        // The register dialog waits for the 5 s scan to stop.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        // The latest alert dialog is the register dialog shown once the scan stopped.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("PTD400 C"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Confirming makes the offered device the connected one and stores it under the phrType
        // key.
        assertEquals("00:11:22:33:44:77", activity.connectedDevice.deviceAddress);
        assertTrue(PreferenceUtils.loadString(app, "thermometer").contains("PTD400 C"));
        // Two-value devices ask the user to measure while the scan runs.
        assertEquals(DeviceConnectActivity.ConnectStatus.DEVICE_CONNECT_USER.message, status(activity));
    }

    @Test
    public void refusedPermissionShowsTheSettingsDialogAndCloseFinishes() {
        // With location denied the screen asks for permissions with request code 2.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        DeviceConnectActivity first = launch();
        assertEquals(2, shadowOf(first).getLastRequestedPermission().requestCode);
        // Discards any activity started at launch, so the later read returns the settings intent.
        shadowOf(first).getNextStartedActivity();
        first.onRequestPermissionsResult(2, first.requiredPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog cannot be dismissed by back or an outside touch, so a button must be used.
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(first).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        // The settings page opens for this app's package, and the screen both finishes and clears
        // permissionDialog.
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        assertTrue(first.isFinishing());
        assertNull(first.permissionDialog);

        DeviceConnectActivity second = launch();
        shadowOf(second).getNextStartedActivity();
        second.onRequestPermissionsResult(2, second.requiredPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        // The negative button closes the screen without opening settings.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(second.isFinishing());
        assertNull(shadowOf(second).getNextStartedActivity());

        DeviceConnectActivity third = launch();
        // The close icon finishes the screen directly.
        third.findViewById(R.id.ivDevicePopupClose).performClick();
        assertTrue(third.isFinishing());
    }

    @Test
    public void storedDeviceOfNoKnownTypeAsksToMeasure() {
        // A stored device of no recognised type goes straight to asking the user to measure.
        PreferenceUtils.saveString(app, "thermometer", new DeviceInfo("Phone", ADDRESS, "Phone", -50).toString());
        assertEquals(DeviceConnectActivity.ConnectStatus.DEVICE_CONNECT_USER.message, status(launch()));
    }
}
