/*
 * Fakes the Bluetooth radio for tests through Robolectric shadows. It grants permissions and
 * switches the adapter, names remote devices, assembles raw advertisement records into
 * ScanResults, and feeds results to the scan callbacks registered now. Every helper gets the
 * adapter from the application's BluetoothManager, so all of them act on the same adapter.
 */
package app.ble;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/** What the radio would deliver, given through Robolectric's Bluetooth shadows. */
public final class TestRadio {

    /** Grants the permissions the BLE screens ask for and switches the adapter on. */
    public static BluetoothAdapter on() {
        // Grants location plus the scan and connect permissions in one call on the shadow
        // application.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(adapter()).setEnabled(true);
        return adapter();
    }

    public static BluetoothAdapter adapter() {
        return RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
    }

    /**
     * getRemoteDevice needs a valid colon-separated address. The name is set on the shadow so
     * getName returns it; a null name leaves the device unnamed.
     */
    public static BluetoothDevice device(String name, String address) {
        BluetoothDevice device = adapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    /**
     * An advertisement carrying the device's local name; a non-empty payload is added as
     * manufacturer data of company 0xABCD.
     */
    public static ScanResult advert(String name, String address, int rssi, int... payload) {
        // Each AD structure is a length byte counting type and data, then a type byte, then the
        // data; 0x09 is the complete local name.
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        if (name != null) {
            record.write(name.length() + 1);
            record.write(0x09);
            record.writeBytes(name.getBytes(StandardCharsets.UTF_8));
        }
        if (payload.length > 0) {
            // Manufacturer-specific structure with type 0xFF and the company id written low byte
            // first, so CD AB reads as 0xABCD. The length covers the payload, the type and two id
            // bytes: a two-byte payload gives 5.
            record.writeBytes(new byte[] {(byte) (payload.length + 3), (byte) 0xFF, (byte) 0xCD, (byte) 0xAB});
            for (int b : payload) {
                record.write(b);
            }
        }
        // Timestamp is 0; the RSSI is passed through as given.
        return new ScanResult(device(name, address), ScanRecord.parseFromBytes(record.toByteArray()), rssi, 0L);
    }

    public static ShadowBluetoothLeScanner scanner() {
        return shadowOf(adapter().getBluetoothLeScanner());
    }

    /** Delivers an advertisement to every scan running now. */
    public static void hear(ScanResult result) {
        // The callbacks are copied first, so a callback that stops its scan and removes itself
        // does not break the iteration.
        for (ScanCallback callback : new ArrayList<>(scanner().getScanCallbacks())) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }
}
