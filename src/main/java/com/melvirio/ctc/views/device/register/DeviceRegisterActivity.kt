/*
 * Lets the user register and remove BLE devices, one per type key. onCreate binds the two lists
 * and requests fine location if it is missing. The scanner is initialised only once that
 * permission is granted, then saved devices are loaded for each key in typeKeys. Scan results
 * reach onDevicesFound and fill the registrable list. Tapping a result stops the scan and opens a
 * register or replace dialog. registerDevice saves the device under its type key, removes it from
 * the scanner's list and redraws both lists. When Bluetooth is off, a disabled state starts the
 * system enable request.
 */
package com.melvirio.ctc.views.device.register

import android.Manifest
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ble.ConnectionState
import app.common.util.PreferenceUtils
import app.device.register.ui.BleDeviceScanner
import app.device.register.ui.CancelDialogListener
import app.device.register.ui.DeviceInfo
import app.device.register.ui.DeviceListAdapter
import app.device.register.ui.DeviceScanCallback
import app.device.register.ui.DeviceViewHolder
import app.device.register.ui.DismissDialogListener
import app.device.register.ui.HiddenDeleteDeviceAdapter
import app.device.register.ui.NeutralDialogListener
import app.device.register.ui.OpenAppSettingsListener
import app.device.register.ui.PermissionDeniedListener
import app.device.register.ui.RegisterConfirmListener
import app.device.register.ui.ReplaceConfirmListener
import app.device.register.ui.ScanToggleClickListener
import app.device.register.ui.UnregisterDeviceListener
import app.web.common.dialog.DialogShowListener
import com.melvirio.ctc.R

/**
 * Shows registered devices from preferences and registrable ones from a BLE scan. Every ConnectionState
 * from the scanner arrives through onStateChanged.
 */
class DeviceRegisterActivity : AppCompatActivity(),
    DeviceScanCallback {

    /**
     * All six views are bound in onCreate. Using them earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var registeredEmptyView: LinearLayout

    lateinit var registrableEmptyView: LinearLayout

    lateinit var registeredList: RecyclerView

    lateinit var registrableList: RecyclerView

    lateinit var searchButton: TextView

    lateinit var progressBar: ProgressBar

    /**
     * Request code for the enable-Bluetooth activity started in onStateChanged.
     */
    var requestCode = 3

    /**
     * Holds one slot, filled with ACCESS_FINE_LOCATION in onCreate before it is cast to
     * Array<String>.
     */
    var permissions = arrayOfNulls<String>(1)

    /**
     * Preference keys read by refreshRegisteredDevices. registerDevice saves under
     * device.deviceType.typeKey, so a type whose key is missing here is saved but never listed.
     */
    var typeKeys =
        arrayOf("bloodsugar", "oxysaturation", "bloodpressure", "thermometer")

    /**
     * Built at field init with this activity as the callback. Its bleKit is null until init is
     * called.
     */
    @JvmField
    var bleScanner = BleDeviceScanner(this)

    /**
     * Shows the scan results that arrive through onDevicesFound.
     */
    @JvmField
    var registrableAdapter = HiddenDeleteDeviceAdapter(RegistrableDeviceListener())

    /**
     * Handles taps in the scan-result list. Delete is ignored there.
     */
    inner class RegistrableDeviceListener : DeviceViewHolder.DeviceViewHolderListener {
        @JvmField
        val activity = this@DeviceRegisterActivity

        override fun onDeleteClick(device: DeviceInfo) {

        }

        override fun onItemClick(device: DeviceInfo) {

            // Stops the scan before the dialog opens, so the list does not change while the user
            // decides.
            bleScanner.stopScan()

            // If a device is already saved for this type key, the replace dialog is built.
            // Otherwise the plain register dialog is built. The positive button gets the matching
            // confirm listener with this listener and the device.
            val dialog: AlertDialog = if (PreferenceUtils.loadString(this@DeviceRegisterActivity, device.deviceType.typeKey) != null) {
                val listener = ReplaceConfirmListener(this, device)
                val cancelListener = CancelDialogListener.INSTANCE

                val builder = AlertDialog.Builder(
                    ContextThemeWrapper(
                        this@DeviceRegisterActivity,
                        android.R.style.Theme_Material_Light_Dialog_Alert
                    )
                )
                builder.setTitle("확인")
                builder.setMessage("이미 기기가 등록되어 있습니다\n삭제 후 등록하시겠습니까?")
                builder.setPositiveButton("등록", listener)
                builder.setNegativeButton("취소", cancelListener)
                builder.create()
            } else {
                val listener = RegisterConfirmListener(this, device)
                val neutralListener = DismissDialogListener.INSTANCE

                val builder = AlertDialog.Builder(
                    ContextThemeWrapper(
                        this@DeviceRegisterActivity,
                        android.R.style.Theme_Material_Light_Dialog_Alert
                    )
                )
                builder.setTitle("확인")
                builder.setMessage("기기를 등록하시겠습니까?")
                builder.setPositiveButton("등록", listener)
                builder.setNegativeButton("취소", neutralListener)
                builder.create()
            }

            dialog.setOnShowListener(DialogShowListener(null, null, dialog))

            dialog.show()
        }
    }

    /**
     * Shows the devices loaded from preferences by refreshRegisteredDevices.
     */
    var registeredAdapter = DeviceListAdapter(RegisteredDeviceListener())

    /**
     * Handles the registered list. Only delete acts, and it first asks for confirmation.
     */
    inner class RegisteredDeviceListener : DeviceViewHolder.DeviceViewHolderListener {
        @JvmField
        val activity = this@DeviceRegisterActivity

        override fun onDeleteClick(device: DeviceInfo) {
            val listener = UnregisterDeviceListener(this, device)
            val neutralListener = NeutralDialogListener.INSTANCE

            val builder = AlertDialog.Builder(
                ContextThemeWrapper(
                    this@DeviceRegisterActivity,
                    android.R.style.Theme_Material_Light_Dialog_Alert
                )
            )
            builder.setTitle("확인")
            builder.setMessage("기기를 삭제하시겠습니까?")
            builder.setPositiveButton("삭제", listener)
            builder.setNegativeButton("취소", neutralListener)
            val dialog = builder.create()
            dialog.setOnShowListener(DialogShowListener(null, null, dialog))

            dialog.show()
        }

        override fun onItemClick(device: DeviceInfo) {

        }
    }

    /**
     * Goes through the finish override, so the scan also stops.
     */
    fun btnBack(view: View) {
        this.finish()
    }

    /**
     * Stopping the scan here covers every way the activity is finished through finish.
     */
    override fun finish() {
        super.finish()
        bleScanner.stopScan()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device)

        registeredEmptyView = findViewById(R.id.llRegisteredDevice)
        registrableEmptyView = findViewById(R.id.llRegistrableDevice)
        registeredList = findViewById(R.id.rvRegisteredDevice)
        registrableList = findViewById(R.id.rvRegistrableDevice)
        searchButton = findViewById(R.id.btnDeviceSearch)
        progressBar = findViewById(R.id.pbRegistrableDevice)

        registrableList.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        registeredList.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)

        registrableList.adapter = registrableAdapter
        registeredList.adapter = registeredAdapter

        searchButton.setOnClickListener(ScanToggleClickListener(this))

        permissions[0] = Manifest.permission.ACCESS_FINE_LOCATION
        // Both the request and the handler use request code 2. If permission is missing, init runs
        // only after a grant. Until then bleKit stays null and scans do nothing.
        if (!bleScanner.hasPermissions(this, permissions as Array<String>)) {
            requestPermissions(permissions, 2)
        } else {
            // init after permissions have been granted
            bleScanner.init(this)
        }

        // Runs whether or not permission is granted, because it only reads preferences.
        refreshRegisteredDevices()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            2 -> {
                // An empty result array, which happens when the request is interrupted, is treated
                // as a denial.
                if (grantResults.isEmpty() ||
                    grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    val title: String = this@DeviceRegisterActivity.getString(R.string.title_info)
                    val listener = OpenAppSettingsListener(this@DeviceRegisterActivity)
                    val neutralListener = PermissionDeniedListener(this@DeviceRegisterActivity)

                    val builder = AlertDialog.Builder(
                        ContextThemeWrapper(
                            this@DeviceRegisterActivity,
                            android.R.style.Theme_Material_Light_Dialog_Alert
                        )
                    )
                    builder.setTitle(title)
                    builder.setMessage("권한을 거부하여 설정 페이지로 이동합니다.")
                    builder.setPositiveButton("설정", listener)
                    builder.setNegativeButton("취소", neutralListener)

                    val dialog = builder.create()
                    dialog.setOnShowListener(DialogShowListener(null, null, dialog))
                    dialog.show()
                } else {
                    // Same init as in onCreate, run once the permission is confirmed.
                    bleScanner.init(this)
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // A result for request 9001 asks for the location permission again with code 2. The
            // grant or denial is then handled in onRequestPermissionsResult.
            9001 -> {
                requestPermissions(permissions, 2)
            }
        }
    }

    /**
     * Clears the adapter's own list and copies the entries in. The list passed in may be the
     * scanner's devices, which keeps changing, so the adapter keeps a copy. An empty list shows
     * the empty view.
     */
    override fun onDevicesFound(devices: ArrayList<DeviceInfo>) {
        registrableAdapter.devices.clear()

        if (devices.size > 0) {
            registrableEmptyView.visibility = View.GONE
            registrableList.visibility = View.VISIBLE
        } else {
            registrableEmptyView.visibility = View.VISIBLE
            registrableList.visibility = View.GONE
        }
        registrableAdapter.devices.addAll(devices)
        registrableAdapter.notifyDataSetChanged()
    }

    /**
     * Readings are not used on this screen.
     */
    override fun onValuesReceived(
        spO2: Float,
        pulseRate: Float?,
        temperature: Float?
    ) {

    }

    /**
     * NOT_ENABLED opens the enable-Bluetooth request. Every state other than NOT_ENABLED and
     * SCAN_STARTED hides the progress bar, resets the button label and sets the button's tag back
     * to "0".
     */
    override fun onStateChanged(state: ConnectionState) {
        when (state) {
            ConnectionState.NOT_ENABLED -> {
                val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                startActivityForResult(enableBtIntent, this@DeviceRegisterActivity.requestCode)
            }
            ConnectionState.SCAN_STARTED -> {
                // Do nothing
            }
            else -> {
                progressBar.visibility = View.GONE
                searchButton.text =  "기기 검색(Search device)"
                searchButton.tag = "0"
            }
        }
    }

    /**
     * Makes at most one entry per key in typeKeys. Keys that are missing or fail to parse are
     * skipped.
     */
    fun refreshRegisteredDevices() {
        // Rebuilt from scratch on each call, so removed keys drop out.
        registeredAdapter.devices.clear()

        typeKeys.forEach {
            val device = bleScanner.loadDevice(this, it)
            device?.let { it -> registeredAdapter.devices.add(it) }
        }

        registeredAdapter.notifyDataSetChanged()

        // Toggles between the list and the empty view depending on whether any saved device
        // loaded.
        if (registeredAdapter.itemCount > 0) {
            registeredEmptyView.visibility = View.GONE
            registeredList.visibility = View.VISIBLE
        } else {
            registeredEmptyView.visibility = View.VISIBLE
            registeredList.visibility = View.GONE
        }
    }

    companion object {
        @JvmField
        val DEFAULT_REQUEST_CODE = 0

        @JvmStatic
        fun registerDevice(activity: DeviceRegisterActivity, device: DeviceInfo) {
            // Overwrites any earlier device for the same type key. refreshRegisteredDevices later
            // parses this string as JSON through loadDevice, which needs a deviceModel field. If
            // toString does not produce that JSON, the entry is skipped.
            PreferenceUtils.saveString(activity, device.deviceType.typeKey, device.toString())
            // Removes the entry from the scanner's list, so the next onDevicesFound no longer
            // shows it.
            activity.bleScanner.devices.remove(device)
            // bleCallback is this activity, so this redraws the registrable list from the
            // shortened scanner list.
            activity.bleScanner.bleCallback.onDevicesFound(activity.bleScanner.devices as ArrayList<DeviceInfo>)
            activity.refreshRegisteredDevices()
        }
    }
}
