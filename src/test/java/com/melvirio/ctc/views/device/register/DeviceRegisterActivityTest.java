/*
 * Robolectric tests for the device registration screen, which lists stored devices above devices
 * found by a scan. They check which found devices are offered, registering a found row and
 * deleting a registered one after a confirmation dialog, replacing a stored device of the same
 * type only when confirmed, the permission, Bluetooth-off and back-button paths, and that a reused
 * row drops the previous device's fields. Devices are stored in preferences as DeviceInfo strings
 * under a type key. The radio is switched on before each test, and answer checks and clicks the
 * latest dialog.
 */
package com.melvirio.ctc.views.device.register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.ble.TestRadio;
import app.common.util.PreferenceUtils;
import app.device.register.ui.DeviceInfo;
import app.device.register.ui.DeviceViewHolder;

import com.melvirio.ctc.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DeviceRegisterActivityTest {
    /**
     * Address of the device stored before a test; one advert reuses it so the skipping of stored
     * devices can be checked.
     */
    private static final String STORED = "00:11:22:33:44:01";
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TestRadio.on();
    }

    private DeviceRegisterActivity launch() {
        return Robolectric.buildActivity(DeviceRegisterActivity.class).setup().get();
    }

    /** The device names the list shows, one per row. */
    private static String rows(ViewGroup list) {
        // Joins each row's tvDeviceInfo03 text with a trailing semicolon, so two rows give "A;B;";
        // a list that is not visible gives "hidden" even if it has rows.
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.append(((TextView) list.getChildAt(i).findViewById(R.id.tvDeviceInfo03)).getText()).append(';');
        }
        return list.getVisibility() == View.VISIBLE ? names.toString() : "hidden";
    }

    private static AlertDialog answer(String message, int button) {
        // Asserts the latest dialog's message, clicks the given button, then idles so the click's
        // handling is done before the test continues.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void foundDevicesAreRegisteredAndDeleted() {
        // One device is stored under the bloodsugar key before launch.
        PreferenceUtils.saveString(app, "bloodsugar", new DeviceInfo("Gmate_31 G", STORED, "Gmate_31", -50).toString());
        // Four adverts queued before launch: one type at -80 and -60, the stored address at -40,
        // and an unknown type at -30.
        TestRadio.scanner().addScanResult(TestRadio.advert("BC-03 A", "00:11:22:33:44:02", -80));
        TestRadio.scanner().addScanResult(TestRadio.advert("BC-03 B", "00:11:22:33:44:03", -60));
        TestRadio.scanner().addScanResult(TestRadio.advert("Gmate_31 G", STORED, -40));
        TestRadio.scanner().addScanResult(TestRadio.advert("Phone", "00:11:22:33:44:04", -30));
        DeviceRegisterActivity activity = launch();
        ViewGroup registered = activity.findViewById(R.id.rvRegisteredDevice);
        ViewGroup registrable = activity.findViewById(R.id.rvRegistrableDevice);
        // At launch only the stored device is listed, while its llRegisteredDevice container stays
        // gone.
        assertEquals("Gmate_31 G;", rows(registered));
        assertEquals(View.GONE, activity.findViewById(R.id.llRegisteredDevice).getVisibility());
        assertEquals(View.VISIBLE, registered.getChildAt(0).findViewById(R.id.btnDeviceDelete).getVisibility());
        // The found list stays hidden until a search starts.
        assertEquals("hidden", rows(registrable));

        // One device per type, the strongest, and never the one already stored.
        activity.searchButton.performClick();
        // Of the four adverts, -60 beats -80 of its type, the stored address is skipped and the
        // unknown type is left out, leaving one row.
        assertEquals("BC-03 B;", rows(registrable));
        assertEquals("기기 검색 정지(Stop device)", activity.searchButton.getText().toString());
        // The tag is "1" while scanning and "0" once stopped; the label and progress bar follow
        // it.
        assertEquals("1", activity.searchButton.getTag());
        assertEquals(View.VISIBLE, activity.progressBar.getVisibility());
        // Found rows hide the delete button, which registered rows show.
        assertEquals(View.GONE, registrable.getChildAt(0).findViewById(R.id.btnDeviceDelete).getVisibility());

        // A second tap stops the scan and keeps what it found.
        activity.searchButton.performClick();
        // Stopping removes every scan callback from the scanner.
        assertTrue(TestRadio.scanner().getScanCallbacks().isEmpty());
        assertEquals("BC-03 B;", rows(registrable));
        assertEquals("기기 검색(Search device)", activity.searchButton.getText().toString());
        assertEquals("0", activity.searchButton.getTag());
        assertEquals(View.GONE, activity.progressBar.getVisibility());

        // Tapping it asks to register it.
        registrable.getChildAt(0).performClick();
        answer("기기를 등록하시겠습니까?", DialogInterface.BUTTON_POSITIVE);
        // Confirming stores the device under the thermometer key, adds it after the existing row
        // and empties and hides the found list, while llRegistrableDevice stays visible.
        assertTrue(PreferenceUtils.loadString(app, "thermometer").contains("00:11:22:33:44:03"));
        assertEquals("Gmate_31 G;BC-03 B;", rows(registered));
        assertEquals("hidden", rows(registrable));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llRegistrableDevice).getVisibility());

        // The delete button of a registered row asks, then removes it.
        registered.getChildAt(1).findViewById(R.id.btnDeviceDelete).performClick();
        // Declining keeps the row.
        answer("기기를 삭제하시겠습니까?", DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Gmate_31 G;BC-03 B;", rows(registered));
        registered.getChildAt(1).findViewById(R.id.btnDeviceDelete).performClick();
        answer("기기를 삭제하시겠습니까?", DialogInterface.BUTTON_POSITIVE);
        // Confirming removes the preference entry itself, so loadString returns null.
        assertNull(PreferenceUtils.loadString(app, "thermometer"));
        assertEquals("Gmate_31 G;", rows(registered));
    }

    @Test
    public void aFoundDeviceOfAStoredTypeReplacesItOnlyWhenConfirmed() {
        PreferenceUtils.saveString(app, "oxysaturation", new DeviceInfo("MightySat 1", STORED, "MightySat", -50).toString());
        DeviceRegisterActivity activity = launch();
        ViewGroup registrable = activity.findViewById(R.id.rvRegistrableDevice);
        activity.searchButton.performClick();
        // Heard while the scan runs: of the same type at -70 and -90, only -70 is listed.
        TestRadio.hear(TestRadio.advert("MightySat 2", "00:11:22:33:44:05", -70));
        TestRadio.hear(TestRadio.advert("MightySat 3", "00:11:22:33:44:06", -90));
        assertEquals("MightySat 2;", rows(registrable));

        // Tapping a row stops the scan and asks.
        registrable.getChildAt(0).performClick();
        // Tapping a row stops the scan before the dialog appears.
        assertTrue(TestRadio.scanner().getScanCallbacks().isEmpty());
        // A stored device of the same type turns the dialog into a replace question; declining
        // keeps the old address.
        answer("이미 기기가 등록되어 있습니다\n삭제 후 등록하시겠습니까?", DialogInterface.BUTTON_NEGATIVE);
        assertTrue(PreferenceUtils.loadString(app, "oxysaturation").contains(STORED));
        registrable.getChildAt(0).performClick();
        answer("이미 기기가 등록되어 있습니다\n삭제 후 등록하시겠습니까?", DialogInterface.BUTTON_POSITIVE);
        // Accepting overwrites the entry, so the registered list shows only the new device.
        assertTrue(PreferenceUtils.loadString(app, "oxysaturation").contains("00:11:22:33:44:05"));
        assertEquals("MightySat 2;", rows((ViewGroup) activity.findViewById(R.id.rvRegisteredDevice)));
    }

    @Test
    public void refusedPermissionBluetoothOffAndBack() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        DeviceRegisterActivity activity = launch();
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(2, shadow.getLastRequestedPermission().requestCode);
        // bleKit stays null until permission is granted.
        assertNull(activity.bleScanner.bleKit);

        // Refused: the dialog's first button opens the app's settings for result 9001, which asks again.
        activity.onRequestPermissionsResult(2, shadow.getLastRequestedPermission().requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        // The refusal dialog carries the title_info title.
        assertEquals(app.getString(R.string.title_info), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        answer("권한을 거부하여 설정 페이지로 이동합니다.", DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
        // Other activities may have been started first; this skips ahead to the settings intent.
        while (!"android.settings.APPLICATION_DETAILS_SETTINGS".equals(settings.intent.getAction())) {
            settings = shadow.getNextStartedActivityForResult();
        }
        // The settings page is started for result with request code 9001.
        assertEquals(9001, settings.requestCode);
        assertEquals("package:" + app.getPackageName(), settings.intent.getDataString());
        ShadowActivity.PermissionsRequest first = shadow.getLastRequestedPermission();
        // Returning from settings with result 0 makes the screen ask again, seen as a new request
        // object, still with code 2.
        shadow.receiveResult(settings.intent, 0, null);
        assertNotSame(first, shadow.getLastRequestedPermission());
        assertEquals(2, shadow.getLastRequestedPermission().requestCode);

        // Refused again: cancelling closes the screen with a toast.
        activity.onRequestPermissionsResult(2, new String[0], new int[0]);
        answer("권한을 거부하여 설정 페이지로 이동합니다.", DialogInterface.BUTTON_NEGATIVE);
        assertNotNull(ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());

        // Granted: the scanner is set up; with Bluetooth off the search asks to enable it.
        DeviceRegisterActivity granted = launch();
        granted.onRequestPermissionsResult(2, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_GRANTED});
        // Granting sets up bleKit.
        assertNotNull(granted.bleScanner.bleKit);
        shadowOf(TestRadio.adapter()).setEnabled(false);
        granted.searchButton.performClick();
        // With the adapter off, the search starts the enable request for result with code 3.
        ShadowActivity.IntentForResult enable = shadowOf(granted).getNextStartedActivityForResult();
        while (!BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(enable.intent.getAction())) {
            enable = shadowOf(granted).getNextStartedActivityForResult();
        }
        assertEquals(3, enable.requestCode);

        // The back button closes the screen.
        ViewGroup content = granted.findViewById(android.R.id.content);
        ((ViewGroup) content.getChildAt(0)).getChildAt(0).performClick();
        assertTrue(granted.isFinishing());
    }

    @Test
    public void aReusedRowShowsOnlyTheNewDevice() {
        // One holder is bound twice to the same inflated row, as a recycled row would be.
        DeviceViewHolder holder = new DeviceViewHolder(LayoutInflater.from(app).inflate(R.layout.item_registrable_device, null), null);
        holder.bind(new DeviceInfo("BC-03 A", STORED, "BC-03", -50), View.GONE);
        holder.bind(new DeviceInfo("Phone", STORED, "Phone", -50), View.GONE);
        // Binding a device of unknown type clears infoText1 and the image left by the previous
        // bind, while infoText3 shows the new name.
        assertEquals("", holder.infoText1.getText().toString());
        assertEquals("Phone", holder.infoText3.getText().toString());
        assertNull(holder.deviceImage.getDrawable());
    }
}
