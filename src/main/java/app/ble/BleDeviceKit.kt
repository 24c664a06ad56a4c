/*
 * Finds nearby BLE devices by name, connects to one chosen address, and turns advertisements or
 * characteristic notifications into numeric readings. Scan results enter through leScanCallback,
 * which either reports matches to deviceFoundCallback or, for the device matching profile and
 * deviceAddress, reads an advertised value or calls connect. Once connected, gattCallback
 * discovers services, enables notifications or indications and writes setup commands, some of them
 * deferred through main-looper Handlers. It then parses each notification by profile and hands up
 * to three values to readingCallback. Connection changes go to stateCallback, and profile and
 * deviceAddress must be set before scan results arrive for the connect path to run.
 */
package app.ble

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.FORMAT_SFLOAT
import android.bluetooth.BluetoothGattCharacteristic.FORMAT_UINT16
import android.bluetooth.BluetoothGattCharacteristic.FORMAT_UINT32
import android.bluetooth.BluetoothGattCharacteristic.FORMAT_UINT8
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.Calendar
import java.util.UUID
import kotlin.math.roundToInt

// Scans for, connects to and reads measurements from the supported BLE devices.
class BleDeviceKit(
    private val context: Context
) {
    val logTag = "AcmeBleDeviceKit"
    /**
     * Resolved on first use from the system Bluetooth service; null when the device has no
     * adapter, in which case the stopScan calls in connect do nothing.
     */
    val bluetoothAdapter: BluetoothAdapter? by lazy {
        val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        bluetoothManager.adapter
    }

    /**
     * Selects both the service looked up after discovery and the branch that parses notifications;
     * while it is null, scan results never lead to a connection and notifications are ignored.
     */
    var profile: DeviceType? = null
    /**
     * Address of the one device to connect to; each scan result's address is compared with it for
     * exact equality.
     */
    var deviceAddress: String? = null
    /**
     * Set by connect from connectGatt and released by disconnect.
     */
    var gatt: BluetoothGatt? = null
    /**
     * Set on the first matching scan result so that later results for the same device do not open
     * a second GATT connection; this class only ever sets it.
     */
    var connectRequested = false
    /**
     * Name fragments for discovery mode: a scan result is reported when its name contains any of
     * them, and while this is null discovery mode reports nothing.
     */
    var deviceNames: Array<String>? = null

    var stateCallback: ((ConnectionState) -> Unit)? = null
    /**
     * Receives one reading: the first value always, and the second and third only for profiles
     * that report three values, with null otherwise.
     */
    var readingCallback: ((Float, Float?, Float?) -> Unit)? = null
    /**
     * When non-null, switches the scan callback into discovery mode, where matches are reported
     * with their RSSI and no connection is made.
     */
    var deviceFoundCallback: ((BluetoothDevice, Int) -> Unit)? = null

    /**
     * Widens a signed byte to the range 0..255, for example byte -1 gives -1 + 256 = 255 while
     * 0x7F stays 127.
     */
    private fun toUnsigned(b: Byte): Int {
        val tmp: Int = b.toInt()

        if (tmp < 0) {
            return tmp + 0xff + 1
        }

        return tmp
    }

    /**
     * connect passes this same object to stopScan, so it must be the callback the scan was started
     * with.
     */
    val leScanCallback: ScanCallback = object : ScanCallback() {

        // Batched results are only logged; they never trigger discovery reports or connections.
        override fun onBatchScanResults(results: List<ScanResult>) {
            for (item in results) {
                Log.i(logTag, "onBatchScanResults " + item.getDevice().getName() + " " + item.getDevice().getAddress() + " " + item.rssi.toString())
            }
        }
        // A failed scan is reported as SCAN_STOPPED, the same state connect reports.
        override fun onScanFailed(errorCode: Int) {
            Log.e(logTag, "BLE scan failed with code $errorCode")
            stateCallback?.invoke(ConnectionState.SCAN_STOPPED)
        }

        override fun onScanResult(callbackType: Int, result: ScanResult) {

            // Results without an advertised name are dropped before any matching.
            val deviceName = result.device.name ?: return

            // Discovery mode: a name containing several fragments calls deviceFoundCallback once
            // per fragment, and the method returns whether or not anything matched.
            if (deviceFoundCallback != null) {
                for (name in deviceNames ?: return) {
                    if (deviceName.contains(name)) {
                        deviceFoundCallback?.invoke(result.device, result.rssi)
                    }
                }

                return
            }

            // Connect mode needs both a profile and a target address; without either the result is
            // ignored.
            val device = profile ?: return

            if (deviceAddress == null) {
                return
            }

            Log.i(logTag, "try to connect!")

            if (result.device.address != deviceAddress) {
                return
            }

            // The advertised name must also contain the profile's name, so an address match alone
            // is not enough.
            if (!deviceName.contains(device.name)) {
                return
            }

            // These devices broadcast the reading in their advertisement instead of connecting
            if (deviceName.contains(DeviceTypes.NONE.name)) {
                // A result without a scan record is skipped, and one without the manufacturer data
                // gives no reading.
                val scanRecord = result.scanRecord ?: return

                val manufacturerData = scanRecord.getManufacturerSpecificData(0xABCD)
                if (manufacturerData != null) {
                    // The two manufacturer bytes form a big-endian value scaled to one decimal:
                    // 0x04, 0xD2 give 1234, 1234 * 0.1f rounds to 123, and 123 / 10.0 gives 12.3.
                    // No connection is made, so each such advertisement yields a reading.
                    val bloodV = (toUnsigned(manufacturerData[0]) shl 8) + toUnsigned(manufacturerData[1])
                    val valueRounded = (bloodV * 0.1f).roundToInt() / 10.0
                    readingCallback?.invoke(valueRounded.toFloat(), null, null)
                }

                return
            }

            // Only the first matching result connects; connect then stops the scan.
            if (connectRequested)
                return

            connectRequested = true

            connect(result.device)
        }
    }

    private val gattCallback: BluetoothGattCallback = object : BluetoothGattCallback() {

        // Chooses a parser by testing the profile's name with contains against each profile name
        // in turn; the first branch that matches handles the value, and every branch drops an
        // empty value before reading fields.
        override fun onCharacteristicChanged(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic) {
            super.onCharacteristicChanged(gatt, characteristic)
            Log.i(logTag, "characteristic changed: ${characteristic.uuid}")

            val device = profile ?: return
            if (device.name.contains(DeviceTypes.GENERIC.name)) {

                val value = characteristic.value
                if (value.count() == 0)
                    return

                // Needs at least three bytes; byte 0 is skipped and bytes 1 and 2 form a
                // little-endian value scaled like the advertised one, so 0xD2, 0x04 give 1234 and
                // a reading of 12.3.
                if (value.count() > 2) {
                    val bloodV = (toUnsigned(value[2]) shl 8) + toUnsigned(value[1])
                    val valueRounded = (bloodV * 0.1f).roundToInt() / 10.0
                    readingCallback?.invoke(valueRounded.toFloat(), null, null)
                }
            } else if (device.name.contains(DeviceTypes.SERIAL_ONLY.name)) {

                val value = characteristic.value
                if (value.count() == 0)
                    return

                // Byte 0 holds flags: value 1 sets bMeasUnit, 2 marks a timestamp, 4 a pulse value
                // and 8 a user id; only the timestamp and pulse flags change what is read.
                var bStatus = characteristic.getIntValue(FORMAT_UINT8, 0)
                var bMeasUnit = if ((bStatus and 1) > 0) true else false
                var bPulseHere = if ((bStatus and 4) > 0) true else false
                var bTimestampHere = if ((bStatus and 2) > 0) true else false
                var bUserId = if ((bStatus and 8) > 0) true else false

                // Three two-byte SFLOAT fields follow the flags at fixed offsets 1, 3 and 5.
                val fSystolicPreasure = characteristic.getFloatValue(FORMAT_SFLOAT, 1)
                val fDiastolicPreasure = characteristic.getFloatValue(FORMAT_SFLOAT, 3)
                val fMAP = characteristic.getFloatValue(FORMAT_SFLOAT, 5)

                // The pulse rate follows the optional timestamp
                var offset  = 7
                // The timestamp takes seven bytes from offset 7 (two-byte year, then month, day,
                // hour, minute, second), so flags 0x06 read the pulse at offset 14 while flags
                // 0x04 read it at 7.
                if (bTimestampHere) {
                    val byYear = characteristic.getIntValue(FORMAT_UINT16, 7)
                    val byMonth = characteristic.getIntValue(FORMAT_UINT8, 9)
                    val byDay = characteristic.getIntValue(FORMAT_UINT8, 10)
                    val byHour = characteristic.getIntValue(FORMAT_UINT8, 11)
                    val byMinute = characteristic.getIntValue(FORMAT_UINT8, 12)
                    val bySecond = characteristic.getIntValue(FORMAT_UINT8, 13)
                    offset = 14
                }

                // Without the pulse flag the third value is reported as 0.0 rather than null.
                var fPRV = 0.0f
                if (bPulseHere) {
                    fPRV = characteristic.getFloatValue(FORMAT_SFLOAT, offset)
                }

                Log.i(logTag, "$bStatus $fSystolicPreasure, $fDiastolicPreasure, $fPRV")
                readingCallback?.invoke(fSystolicPreasure, fDiastolicPreasure, fPRV)
            } else if (device.name.contains(DeviceTypes.ALT_GENERIC.name)) {

                val value = characteristic.value
                if (value.count() == 0)
                    return

                // Each byte from offset 6 on is stored with 10 added; the first value spans two
                // bytes, high byte first, so 10 and 130 at offsets 11 and 12 give (10 - 10) * 256
                // + 130 - 10 = 120. Date and time are only logged.
                val year = characteristic.getIntValue(FORMAT_UINT8, 6) - 10 + 2000
                val month = characteristic.getIntValue(FORMAT_UINT8, 7) - 10
                val day = characteristic.getIntValue(FORMAT_UINT8, 8) - 10
                val hour = characteristic.getIntValue(FORMAT_UINT8, 9) - 10
                val minute = characteristic.getIntValue(FORMAT_UINT8, 10) - 10
                val value1 = (characteristic.getIntValue(FORMAT_UINT8, 11) - 10) * 0x100 + characteristic.getIntValue(FORMAT_UINT8, 12) - 10
                val value2 = characteristic.getIntValue(FORMAT_UINT8, 13) - 10
                val value3 = characteristic.getIntValue(FORMAT_UINT8, 14) - 10
                val value4 = characteristic.getIntValue(FORMAT_UINT8, 15)
                Log.i(logTag, "$year-$month-$day $hour:$minute $value1, $value2, $value3")

                readingCallback?.invoke(value1.toFloat(), value2.toFloat(), value3.toFloat())
            } else if (device.name.contains(DeviceTypes.MIGHTY_SAT.name)) {

                val value = characteristic.value
                if (value.count() == 0)
                    return

                // Byte 2 is a message type and only type 5 carries data; getIntValue returns null
                // when the value is too short for the offset, which the null check also rejects.
                val iomType = characteristic.getIntValue(FORMAT_UINT8, 2)
                if (iomType == null || iomType != 5) {
                    Log.i(logTag, "It is not data")
                    return
                }

                // A four-byte little-endian read at offset 3 masked to 24 bits keeps bytes 3 to 5
                // only, so bytes 01 02 03 FF give 0x030201.
                val iSequence = characteristic.getIntValue(FORMAT_UINT32, 3) and 0xFFFFFF
                val iPR = characteristic.getIntValue(FORMAT_UINT8, 7)
                val iSpO2 = characteristic.getIntValue(FORMAT_UINT8, 8)

                // 0xFF in the SpO2 byte marks no valid reading, which is logged and dropped; only
                // SpO2 is passed on, while the pulse rate at offset 7 is logged.
                if (iSpO2 != 0xFF) {
                    Log.i(logTag, "$iSequence $iPR $iSpO2")
                    readingCallback?.invoke(iSpO2.toFloat(), null, null)

                } else {
                    Log.i(logTag, "spo2Value is invalid")
                }
            } else if (device.name.contains(DeviceTypes.GMATE.name)) {

                // Only notifications from the configured notify characteristic are parsed; those
                // from other characteristics, such as the one ConfigWriteTask enables indications
                // on, are ignored.
                if (characteristic.uuid.toString().equals(DeviceTypes.GMATE.notifyCharacteristicId ?: "", ignoreCase = true)) {

                    val value = characteristic.value
                    if (value.count() == 0)
                        return

                    // Fields are read little-endian at fixed offsets; only the two-byte value at
                    // offset 9 reaches readingCallback, and the rest are logged.
                    val dbInt = characteristic.getIntValue(FORMAT_UINT32, 3)
                    val TemperatureInt = characteristic.getIntValue(FORMAT_UINT16, 7)
                    val spO2Int = characteristic.getIntValue(FORMAT_UINT16, 9)
                    val BMinInt = characteristic.getIntValue(FORMAT_UINT16, 11)
                    val ecg1Int = characteristic.getIntValue(FORMAT_UINT8, 13)
                    val ecg2Int = characteristic.getIntValue(FORMAT_UINT8, 15)

                    Log.i(
                        logTag,
                        "$dbInt $TemperatureInt $spO2Int $BMinInt $ecg1Int $ecg2Int"
                    )
                    readingCallback?.invoke(spO2Int.toFloat(), null, null)
                }
            }
        }

        // A failed read is only logged, unlike a failed write.
        override fun onCharacteristicRead(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic,status: Int) {
            super.onCharacteristicRead(gatt, characteristic, status)
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.e(logTag, "Characteristic read unsuccessful, status: $status")
            }

        }

        // A failed write ends the connection through disconnect, which also reports DISCONNECTED.
        override fun onCharacteristicWrite(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?, status: Int) {
            super.onCharacteristicWrite(gatt, characteristic, status)

            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.i(logTag, "Characteristic write unsuccessful, status: $status")

                disconnect()
            }
        }

        // Any non-success status disconnects whatever the new state. On a clean connect, service
        // discovery is started before CONNECTED is reported, and the rest of the setup continues
        // in onServicesDiscovered.
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            super.onConnectionStateChange(gatt, status, newState)

            if (status == BluetoothGatt.GATT_FAILURE || status != BluetoothGatt.GATT_SUCCESS) {
                disconnect()
            } else if (newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.discoverServices()
                stateCallback?.invoke(ConnectionState.CONNECTED)
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // A clean disconnect still goes through disconnect so that the GATT object is
                // closed and DISCONNECTED is reported.
                disconnect()
            }
        }

        // Sets up the characteristics of the service whose UUID matches the profile's serviceId,
        // ignoring case. Several steps are spread out with main-looper Handler delays because
        // BluetoothGatt accepts one pending operation at a time and refuses a second write issued
        // before the first completes.
        override fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int) {
            super.onServicesDiscovered(gatt, status)

            if (status != BluetoothGatt.GATT_SUCCESS)
                return

            val mgatt = gatt ?: return

            val myService = mgatt.services.find { it.uuid.toString().equals(profile?.serviceId ?: "", ignoreCase = true) }
            if (myService == null) {
                Log.i(logTag, "myService is null")
                return
            }

            val device = profile!!

            // Dispatch here compares the whole name for equality, unlike the contains checks in
            // onCharacteristicChanged.
            when (device.name) {
                DeviceTypes.GENERIC.name -> {

                    for (characteristic in myService.characteristics) {

                        // Matched with case-sensitive equality here; indications are enabled at
                        // once by writing ENABLE_INDICATION_VALUE to the 0x2902 Client
                        // Characteristic Configuration descriptor, the only GATT operation this
                        // branch issues.
                        if (characteristic.uuid.toString() == DeviceTypes.GENERIC.notifyCharacteristicId) {

                            gatt.setCharacteristicNotification(characteristic, true)
                            val gd = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"))
                            gd.value = BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                            gatt.writeDescriptor(gd)
                        }
                    }
                }

                DeviceTypes.SERIAL_ONLY.name -> {

                    for (characteristic in myService.characteristics) {

                        if (characteristic.uuid.toString().equals(DeviceTypes.SERIAL_ONLY.notifyCharacteristicId ?: "", ignoreCase = true)) {

                            // Enabling indications waits 2000 ms so that it does not collide with
                            // the time write below, which is issued immediately.
                            val handler = Handler(Looper.getMainLooper())
                            handler.postDelayed(NotifyEnableTask(0, gatt, characteristic), 2000)

                        } else if (characteristic.uuid.toString().equals(DeviceTypes.SERIAL_ONLY.configCharacteristicId ?: "", ignoreCase = true)) {

                            // Sends the current date and time to the device
                            var currentDate: Calendar = Calendar.getInstance()
                            var year = currentDate.get(Calendar.YEAR)
                            // Calendar.MONTH counts from 0, so 1 is added to send January as 1.
                            var month = currentDate.get(Calendar.MONTH) + 1
                            var day = currentDate.get(Calendar.DAY_OF_MONTH)
                            var hour = currentDate.get(Calendar.HOUR_OF_DAY)
                            var minute = currentDate.get(Calendar.MINUTE)
                            var second = currentDate.get(Calendar.SECOND)

                            // The year is split into two bytes sent high byte first, for example
                            // 1000 gives 3 and 232.
                            var yearHigh = year / 256
                            var yearLow = year - yearHigh * 256

                            var byteArray = byteArrayOf(yearHigh.toByte(), yearLow.toByte(), month.toByte(), day.toByte(), hour.toByte(), minute.toByte(), 0)
                            for (b in byteArray) {
                            }
                            characteristic.value = byteArray
                            gatt.writeCharacteristic(characteristic)

                        }
                    }
                }
                DeviceTypes.ALT_GENERIC.name -> {

                    for (characteristic in myService.characteristics) {

                        if (characteristic.uuid.toString().equals(DeviceTypes.ALT_GENERIC.notifyCharacteristicId ?: "", ignoreCase = true)) {

                            // Notifications rather than indications, written at once since this
                            // branch issues no other GATT operation.
                            gatt.setCharacteristicNotification(characteristic, true)
                            val gd = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"))
                            gd.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                            gatt.writeDescriptor(gd)
                        }
                    }
                }
                DeviceTypes.MIGHTY_SAT.name -> {

                    for (characteristic in myService.characteristics) {

                        if (characteristic.uuid.toString().equals(DeviceTypes.MIGHTY_SAT.notifyCharacteristicId ?: "", ignoreCase = true)) {

                            // Notifications are enabled 2000 ms later, after the fixed command
                            // below has been written immediately.
                            val handler = Handler(Looper.getMainLooper())
                            handler.postDelayed(NotifyEnableTask(1, gatt, characteristic), 2000)

                        } else if (characteristic.uuid.toString().equals(DeviceTypes.MIGHTY_SAT.configCharacteristicId ?: "", ignoreCase = true)) {

                            var byteArray = byteArrayOf(0x77.toByte(), 0x05.toByte(), 0x03.toByte(), 0x01.toByte(), 0x00, 0x00, 0x51.toByte())

                            // Sent as a write without response.
                            characteristic.writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                            characteristic.value = byteArray
                            gatt.writeCharacteristic(characteristic)

                        }
                    }
                }
                DeviceTypes.GMATE.name -> {

                    for (characteristic in myService.characteristics) {

                        if (characteristic.uuid.toString().equals(DeviceTypes.GMATE.notifyCharacteristicId ?: "", ignoreCase = true)) {

                            // Three steps are spread out on the main looper: notifications on the
                            // notify characteristic at 1000 ms, indications on the config
                            // characteristic at 2000 ms and the time write at 3000 ms, one GATT
                            // operation each.
                            val handler = Handler(Looper.getMainLooper())
                            handler.postDelayed(NotifyEnableTask(2, gatt, characteristic), 1000)

                        } else if (characteristic.uuid.toString().equals(DeviceTypes.GMATE.configCharacteristicId ?: "", ignoreCase = true)) {

                            val handler = Handler(Looper.getMainLooper())
                            handler.postDelayed(ConfigWriteTask(0, this@BleDeviceKit, gatt, characteristic), 2000)

                            // Mode 1 takes the characteristic first and the gatt second, the
                            // reverse of mode 0; swapping them fails with ClassCastException only
                            // when the task runs.
                            handler.postDelayed(ConfigWriteTask(1, this@BleDeviceKit, characteristic, gatt), 3000)

                        }
                    }
                }
            }
        }
    }

    /**
     * Reports DISCONNECTED before touching the GATT object, so the callback fires even when no
     * connection exists; disconnect followed by close releases the client.
     */
    fun disconnect() {
        stateCallback?.invoke(ConnectionState.DISCONNECTED)

        val current = gatt
        if (current != null) {
            current.disconnect()
            current.close()
        }
    }

    /**
     * With a null device only the scan is stopped. Otherwise the scan is stopped first so that no
     * further results arrive, then a direct connection (autoConnect false) is opened whose events
     * go to gattCallback.
     */
    fun connect(device: BluetoothDevice?) {

        if (device == null) {
            bluetoothAdapter?.bluetoothLeScanner?.stopScan(leScanCallback)

            stateCallback?.invoke(ConnectionState.SCAN_STOPPED)

        } else {
            Log.i(logTag, "connect!")

            bluetoothAdapter?.bluetoothLeScanner?.stopScan(leScanCallback)

            stateCallback?.invoke(ConnectionState.SCAN_STOPPED)

            gatt = device.connectGatt(context, false, gattCallback)
        }
    }
}
