/*
 * Runs BLE scans through a BleDeviceKit and reports the results to a DeviceScanCallback. init must
 * run first: it creates the kit and forwards each of its state changes to onStateChanged, and
 * until then both scan methods return without doing anything. scanForDevices scans without a
 * filter, maps each advertised name to a DeviceInfo.DeviceType, keeps candidates in devices and
 * pushes that list through onDevicesFound. scanForDevice scans for one exact name and routes
 * readings to onValuesReceived. Both methods reset the kit's shared fields before starting and
 * post a runnable that fires after duration seconds.
 */
package app.device.register.ui

import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.content.ContextCompat
import app.ble.BleDeviceKit
import app.ble.ConnectionState
import app.ble.DeviceTypes
import app.ble.ScanStopRunnable
import app.ble.ScanTimeoutRunnable
import app.common.util.PreferenceUtils
import org.json.JSONException
import org.json.JSONObject

/**
 * 블루투스 기기 관리 클래스
 */
class BleDeviceScanner(val bleCallback: DeviceScanCallback) {

    // 검색할 기기 이름 목록
    var searchDeviceNames = arrayOf<String>(
        "PTD400",
        "BC-03",
        "UA-651BLE",
        "BP170",
        "MightySat",
        "Gmate"
    )

    /**
     * Null until init runs. Every method here that needs it returns early while it is null.
     */
    @JvmField
    var bleKit: BleDeviceKit? = null

    /**
     * Filled by the scanForDevices callback and cleared at the start of each scanForDevices call.
     * DeviceRegisterActivity.registerDevice also removes entries from it. Callers cast it to
     * ArrayList, so it must stay an ArrayList.
     */
    val devices: MutableList<DeviceInfo> = ArrayList()

    /**
     * Replaces any earlier kit. Its stateCallback passes every ConnectionState straight to
     * bleCallback.
     */
    fun init(context: Context) {
        bleKit = BleDeviceKit(context).apply {
            stateCallback = { state ->
                bleCallback.onStateChanged(state)
            }
        }
    }

    /**
     * Below API 23 there are no runtime permissions, so the result is true. From API 23 it is true
     * only when every entry is granted. An empty array gives true.
     */
    fun hasPermissions(context: Context, permissions: Array<String>): Boolean = when {
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.M -> permissions.all {
            ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
        }
        else -> true
    }

    /**
     * Passes null to the kit's connect. Does nothing while bleKit is null.
     */
    fun stopScan() {
        bleKit?.connect(null)
    }

    /**
     * BLE 기기를 검색하는 함수
     */
    fun scanForDevices(context: Context, duration: Int) {
        // Runs before the kit check, so the list is emptied even when init was never called.
        devices.clear()

        val manager = this.bleKit ?: return

        // The when takes the first branch whose substring the name contains. A name that contains
        // several of the substrings gets the type of the earliest one. Names that match none are
        // ignored.
        val deviceFoundCallback: (BluetoothDevice, Int) -> Unit = { device, rssi ->
            val deviceType = when {
                device.name.contains("Gmate Voice Plus") ->
                    DeviceInfo.DeviceType.PG301
                device.name.contains("Gmate_301") ->
                    DeviceInfo.DeviceType.PG301_2
                device.name.contains("Gmate_31") ->
                    DeviceInfo.DeviceType.PG310
                device.name.contains("MightySat") ->
                    DeviceInfo.DeviceType.OXI
                device.name.contains("BP170B") ->
                    DeviceInfo.DeviceType.BP170B
                device.name.contains("A&D_UA-651BLE") ->
                    DeviceInfo.DeviceType.UA651BLE
                device.name.contains("BC-03") ->
                    DeviceInfo.DeviceType.BC03
                device.name.contains("PTD400") ->
                    DeviceInfo.DeviceType.PTD400
                else -> null
            }

            deviceType?.let {
                val discoveredDevice = DeviceInfo(device.name, device.address, it.modelName, rssi)

                // 신호 세기 변화에 따른 기기 업데이트 처리
                val currentDevices = ArrayList<DeviceInfo>()
                currentDevices.addAll(devices)
                // Walks the current entries. If one has the same address, the device is not new.
                // If one of the same type has a weaker rssi, that entry is removed and the device
                // counts as new, so the stronger one replaces it. If the same-type entry is equal
                // or stronger, the device is not new. Example: X at -80 is listed; X at -60
                // replaces it, while X at -90 is dropped.
                val isNewDevice = run {
                    var isNew = true
                    for (i in 0 until currentDevices.size) {
                        // 이미 목록에 있는 주소의 기기는 다시 추가하지 않음
                        if (devices[i].deviceAddress == discoveredDevice.deviceAddress) {
                            return@run false
                        }
                        val sameDevType = devices[i].deviceType.typeKey == discoveredDevice.deviceType.typeKey
                        // 신호 세기가 좋을 때 찾은 기기를 등록할 리스트에 저장
                        if (sameDevType && devices[i].rssi < discoveredDevice.rssi) {
                            devices.removeAt(i)
                            return@run true
                        } else if (sameDevType && devices[i].rssi >= discoveredDevice.rssi) {
                            isNew = false
                        }
                    }
                    isNew
                }

                // A device is not added if its type already has a saved device with the same
                // address. onDevicesFound still fires in that case, so a removal is still
                // reported.
                if (isNewDevice) {
                    val discoveredType = discoveredDevice.deviceType
                    if (discoveredType != null && (discoveredType.loadSavedDevice(context) == null ||
                            discoveredType.loadSavedDevice(context)!!.deviceAddress != discoveredDevice.deviceAddress)) {
                        devices.add(discoveredDevice) // 찾은 기기 등록할 기기 리스트에 추가
                    }
                    bleCallback.onDevicesFound(devices as ArrayList<DeviceInfo>)
                }
            }
        }

        // Scans only when an adapter exists and is enabled. Otherwise NOT_ENABLED is sent and
        // logged.
        if (manager.bluetoothAdapter != null && (manager.bluetoothAdapter?.isEnabled)!!) {
            // Clears the fields that scanForDevice sets for a single target, so they do not carry
            // over into this broad scan.
            manager.connectRequested = false
            manager.deviceFoundCallback = deviceFoundCallback
            manager.deviceAddress = null
            manager.profile = null
            manager.readingCallback = null
            manager.deviceNames = searchDeviceNames
            val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
            // Posted before the scan starts. Example: duration 10 gives 10000 ms.
            Handler(Looper.getMainLooper()).postDelayed(ScanStopRunnable(manager), (duration * 1000).toLong())
            // A null filter list lets every advertisement reach leScanCallback. The name matching
            // is done in deviceFoundCallback.
            manager.bluetoothAdapter?.bluetoothLeScanner?.startScan(null, settings, manager.leScanCallback)
            manager.stateCallback?.invoke(ConnectionState.SCAN_STARTED)
            return
        }
        manager.stateCallback?.invoke(ConnectionState.NOT_ENABLED)
        Log.i(manager.logTag, "Scanning Failed: ble not enabled")
    }

    /**
     * Scans for one device by its exact advertised name and sends its readings to
     * onValuesReceived.
     */
    fun scanForDevice(device: DeviceInfo, duration: Int) {
        // Without a kit this returns silently, with no NOT_ENABLED state.
        val manager = this.bleKit ?: return

        val searchDevice = device.deviceName
        val deviceAddress = device.deviceAddress
        val dataReadCallback: (Float, Float?, Float?) -> Unit = { value, value1, value2 ->
            bleCallback.onValuesReceived(value, value1, value2)
        }

        if (manager.bluetoothAdapter != null && (manager.bluetoothAdapter?.isEnabled)!!) {
            manager.connectRequested = false
            // With no found-callback, the list-building path of scanForDevices does not run during
            // this scan.
            manager.deviceFoundCallback = null
            manager.deviceAddress = deviceAddress
            // Picks the first known device whose name is a substring of the device name. If none
            // matches, profile keeps its earlier value.
            for (knownDevice in DeviceTypes.ALL) {
                if (searchDevice.contains(knownDevice.name)) {
                    manager.profile = knownDevice
                    break
                }
            }
            manager.readingCallback = dataReadCallback
            // The filter matches the exact advertised name, so only that device reaches
            // leScanCallback.
            val filters = ArrayList<ScanFilter>()
            val filter: ScanFilter = ScanFilter.Builder()
                .setDeviceName(searchDevice)
                .build()
            filters.add(filter)
            Log.i(manager.logTag, "Filter added: $searchDevice")
            val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
            // Uses ScanTimeoutRunnable, where scanForDevices uses ScanStopRunnable.
            Handler(Looper.getMainLooper()).postDelayed(ScanTimeoutRunnable(manager), (duration * 1000).toLong())
            manager.bluetoothAdapter?.bluetoothLeScanner?.startScan(filters, settings, manager.leScanCallback)
            manager.stateCallback?.invoke(ConnectionState.SCAN_STARTED)
            return
        }
        manager.stateCallback?.invoke(ConnectionState.NOT_ENABLED)
        Log.i(manager.logTag, "Scanning Failed: ble not enabled")
    }

    /**
     * Returns null when the key is missing, when the JSON is malformed, or when deviceModel is
     * absent, because getString throws. Missing deviceName or deviceAddress become empty strings,
     * and a missing rssi becomes 0.
     */
    fun loadDevice(context: Context, productName: String): DeviceInfo? {
        if (PreferenceUtils.loadString(context, productName) != null) {
            val json = PreferenceUtils.loadString(context, productName)
            return try {
                val jsonObject = JSONObject(json)
                DeviceInfo(
                    jsonObject.optString("deviceName"),
                    jsonObject.optString("deviceAddress"),
                    jsonObject.getString("deviceModel"),
                    jsonObject.optInt("rssi")
                )
            } catch (exception: JSONException) {
                null
            }
        }
        return null
    }
}
