/*
 * Robolectric tests for the BLE layer. They cover BleDeviceScanner's advertisement decoding and
 * scan timeout, BleDeviceKit's connection-state handling and notification parsing, and the
 * NotifyEnableTask and ConfigWriteTask writers. Every reported ConnectionState and reading triple
 * lands in the two shared lists, through the recorder given to the scanner or the lambdas
 * connectedKit installs. Tests then compare whole lists, so order and count both matter. GATT
 * callbacks are invoked by hand on the shadow's callback object.
 */
package app.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Looper;

import app.device.register.ui.BleDeviceScanner;
import app.device.register.ui.DeviceInfo;
import app.device.register.ui.DeviceScanCallback;

import kotlin.Unit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BleDeviceKitTest {
    /**
     * The address the tests connect to and expect readings from; the other address used below must
     * be ignored.
     */
    private static final String ADDRESS = "00:11:22:33:44:55";
    /**
     * Each entry holds value, second and third. JUnit builds a new instance per test, so both
     * lists start empty.
     */
    private final List<List<Float>> readings = new ArrayList<>();
    private final List<ConnectionState> states = new ArrayList<>();

    /**
     * Listener for the scanner; found-device lists are ignored because only states and readings
     * are checked.
     */
    private final DeviceScanCallback recorder = new DeviceScanCallback() {
        @Override
        public void onDevicesFound(ArrayList<DeviceInfo> devices) {
        }

        @Override
        public void onStateChanged(ConnectionState state) {
            states.add(state);
        }

        @Override
        public void onValuesReceived(float value, Float secondValue, Float thirdValue) {
            readings.add(Arrays.asList(value, secondValue, thirdValue));
        }
    };

    @Before
    public void setUp() {
        TestRadio.on();
    }

    /**
     * Connects directly without a scan; the tests expect SCAN_STOPPED as the kit's first reported
     * state.
     */
    private BleDeviceKit connectedKit(DeviceType profile) {
        BleDeviceKit kit = new BleDeviceKit(RuntimeEnvironment.getApplication());
        kit.setStateCallback(state -> {
            states.add(state);
            return Unit.INSTANCE;
        });
        kit.setReadingCallback((value, second, third) -> {
            readings.add(Arrays.asList(value, second, third));
            return Unit.INSTANCE;
        });
        kit.setProfile(profile);
        kit.connect(TestRadio.device("Gmate_31", ADDRESS));
        return kit;
    }

    /**
     * Wraps raw bytes in a notify characteristic with a random UUID. Values given as ints above
     * 0x7F are narrowed by the (byte) cast.
     */
    private static BluetoothGattCharacteristic frame(int... bytes) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        byte[] value = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            value[i] = (byte) bytes[i];
        }
        characteristic.setValue(value);
        return characteristic;
    }

    /**
     * Expected entry for a one-value reading: the second and third slots stay null.
     */
    private static List<Float> reading(float value) {
        return Arrays.asList(value, null, null);
    }

    @Test
    public void scanForDeviceDecodesTheAdvertisedReading() {
        BleDeviceScanner scanner = new BleDeviceScanner(recorder);
        scanner.init(RuntimeEnvironment.getApplication());
        // The device is already advertising when the scan for its name starts.
        TestRadio.scanner().addScanResult(TestRadio.advert("BC-03 A", ADDRESS, -50, 0x0E, 0x47));
        TestRadio.scanner().addScanResult(TestRadio.advert("BC-03 Z", "00:11:22:33:44:66", -50, 0x01, 0x00));

        // The assertion right after this call sees the reading without idling the looper, so the
        // already-present result is handled synchronously.
        scanner.scanForDevice(new DeviceInfo("BC-03 A", ADDRESS, "BC-03", -50), 120);

        // 0x0E47 = 3655: 365.5 rounds to 366, sent as 36.6; the other name is filtered out.
        assertEquals(Arrays.asList(reading(36.6f)), readings);
        // Only SCAN_STARTED so far: a decoded advertisement yields a reading but no state.
        assertEquals(Arrays.asList(ConnectionState.SCAN_STARTED), states);

        // The scan stops itself after the given 120 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120));
        // The timeout's state is the one right after SCAN_STARTED.
        assertEquals(ConnectionState.SCAN_STOPPED, states.get(1));
        // The stopped scan has removed its callback from the shadow scanner.
        assertTrue(TestRadio.scanner().getScanCallbacks().isEmpty());
    }

    @Test
    public void advertisementRules() {
        BleDeviceScanner scanner = new BleDeviceScanner(recorder);
        scanner.init(RuntimeEnvironment.getApplication());
        scanner.scanForDevice(new DeviceInfo("BC-03 A", ADDRESS, "BC-03", -50), 120);

        TestRadio.hear(TestRadio.advert("BC-03 A", ADDRESS, -50, 0x0E, 0x46));   // 365.4 -> 36.5
        TestRadio.hear(TestRadio.advert("BC-03 A", ADDRESS, -50, 0x04, 0xD3));   // 123.5 -> 12.4
        // Read unsigned, 0xFFFF is 65535; 6553.5 rounds up to 6554 and is reported as 655.4, the
        // third expected reading.
        TestRadio.hear(TestRadio.advert("BC-03 A", ADDRESS, -50, 0xFF, 0xFF));   // bytes unsigned
        // A different address gives no reading.
        TestRadio.hear(TestRadio.advert("BC-03 A", "00:11:22:33:44:66", -50, 0x01, 0x00));
        // A missing name gives no reading, even with a matching address.
        TestRadio.hear(TestRadio.advert(null, ADDRESS, -50, 0x01, 0x00));
        // Without manufacturer data nothing is read, and the device is not connected either: the
        // first known type's hidden (empty) name matches every device name.
        TestRadio.hear(TestRadio.advert("BC-03 A", ADDRESS, -50));

        // Three readings in delivery order; none of the other advertisements added one.
        assertEquals(Arrays.asList(reading(36.5f), reading(12.4f), reading(655.4f)), readings);
        // bleKit is the scanner's own kit: its profile is still NONE and no GATT was opened.
        assertEquals(DeviceTypes.NONE, scanner.bleKit.getProfile());
        assertNull(scanner.bleKit.getGatt());

        // With Bluetooth off the scan asks for it instead.
        shadowOf(TestRadio.adapter()).setEnabled(false);
        scanner.scanForDevice(new DeviceInfo("BC-03 A", ADDRESS, "BC-03", -50), 120);
        // NOT_ENABLED is the last state, reported by the second scanForDevice.
        assertEquals(ConnectionState.NOT_ENABLED, states.get(states.size() - 1));
    }

    @Test
    public void gattConnectionAndNotifications() {
        BleDeviceKit kit = connectedKit(DeviceTypes.GMATE);
        BluetoothGatt gatt = kit.getGatt();
        BluetoothGattCallback callback = shadowOf(gatt).getGattCallback();
        // Connecting reports SCAN_STOPPED before any GATT event arrives.
        assertEquals(Arrays.asList(ConnectionState.SCAN_STOPPED), states);

        // Reports link-up to the kit as the Bluetooth stack would.
        callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        assertEquals(ConnectionState.CONNECTED, states.get(1));
        // Discovery runs, but the profile's hidden (empty) service id matches no service: nothing
        // is enabled or written.
        assertNull(shadowOf(gatt).getLatestWrittenBytes());

        // Every profile's frames are read by the first rule, whose hidden name matches them all:
        // little-endian bytes 1..2, raw/100 to one decimal. Frames of two bytes or less are dropped.
        callback.onCharacteristicChanged(gatt, frame(0x00, 0xD2, 0x04, 0x09));
        callback.onCharacteristicChanged(gatt, frame(0x00, 0xD2));
        callback.onCharacteristicChanged(gatt, frame());
        // Switching profile keeps the same rule. In the next frame, bytes 0x10 0x05 are 0x0510 =
        // 1296, and 12.96 gives 13.0. The earlier frame's 0x04D2 = 1234 gave 12.3.
        kit.setProfile(DeviceTypes.MIGHTY_SAT);
        callback.onCharacteristicChanged(gatt, frame(0x00, 0x10, 0x05, 1, 0, 0, 0, 0x48, 0xFF));
        assertEquals(Arrays.asList(reading(12.3f), reading(13.0f)), readings);

        // A failed write or a failing status tears the link down.
        callback.onCharacteristicWrite(gatt, frame(1), BluetoothGatt.GATT_FAILURE);
        // The failed write adds DISCONNECTED directly after CONNECTED.
        assertEquals(ConnectionState.DISCONNECTED, states.get(2));
        // Teardown closes the GATT rather than only disconnecting it.
        assertTrue(shadowOf(gatt).isClosed());
        // Status 0x101 is not GATT_SUCCESS, so even a CONNECTED report adds a second DISCONNECTED.
        callback.onConnectionStateChange(gatt, 0x101, BluetoothProfile.STATE_CONNECTED);
        assertEquals(Arrays.asList(ConnectionState.SCAN_STOPPED, ConnectionState.CONNECTED,
                ConnectionState.DISCONNECTED, ConnectionState.DISCONNECTED), states);
    }

    @Test
    public void delayedTasksWriteToTheGatt() {
        BleDeviceKit kit = connectedKit(DeviceTypes.GMATE);
        BluetoothGatt gatt = kit.getGatt();
        // A primary service with one writable, notifying characteristic carrying the 0x2902 client
        // configuration descriptor, which the enable writes go to.
        BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        characteristic.addDescriptor(new BluetoothGattDescriptor(
                UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);

        // Mode 0 writes the indication value to the descriptor, and mode 2 writes the notification
        // value.
        new NotifyEnableTask(0, gatt, characteristic).run();
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());
        new NotifyEnableTask(2, gatt, characteristic).run();
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());
        // This constructor takes the GATT before the characteristic; the mode-1 call below passes
        // them the other way round. Mode 0 ends with the same indication write as NotifyEnableTask
        // mode 0.
        new ConfigWriteTask(0, kit, gatt, characteristic).run();
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());
        // Mode 3 is not handled and throws NullPointerException.
        assertThrows(NullPointerException.class, () -> new NotifyEnableTask(3, gatt, characteristic).run());

        // Mode 1 writes 2, 4, the big-endian seconds since 2000-01-01 00:00 local time, then 0.
        new ConfigWriteTask(1, kit, characteristic, gatt).run();
        // The last bytes the mode-1 task wrote: seven in all.
        byte[] written = shadowOf(gatt).getLatestWrittenBytes();
        // The expected count uses the system time zone, so the task must count seconds in local
        // time too.
        long expected = Duration.between(LocalDateTime.of(2000, 1, 1, 0, 0)
                .atZone(ZoneId.systemDefault()).toInstant(), Instant.now()).getSeconds();
        assertEquals(7, written.length);
        assertEquals(Arrays.asList((byte) 2, (byte) 4, (byte) 0), Arrays.asList(written[0], written[1], written[6]));
        // Bytes 2 to 5 are read as a big-endian int (ByteBuffer's default order) and must lie
        // within 5 seconds of the expected count.
        assertEquals(expected, ByteBuffer.wrap(written, 2, 4).getInt(), 5);
        // The task leaves the write type at WRITE_TYPE_DEFAULT, a write with response.
        assertEquals(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, characteristic.getWriteType());
        // The write succeeded, so the link stays up.
        assertEquals(Arrays.asList(ConnectionState.SCAN_STOPPED), states);
    }
}
