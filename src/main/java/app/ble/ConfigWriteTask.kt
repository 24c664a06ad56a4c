/*
 * Runs one deferred setup step on a GATT connection, either enabling indications on a
 * characteristic or writing the current time as a seconds count. BleDeviceKit's
 * onServicesDiscovered creates it and posts it to a main-looper Handler with a delay; the kit
 * supplies only the log tag. The two untyped arguments are cast in run, so a wrong order surfaces
 * only when the task runs.
 */
package app.ble

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.util.Log
import java.nio.ByteBuffer
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.UUID

class ConfigWriteTask : Runnable {

    private var mode = 0
    private var kit: BleDeviceKit
    private var first: Any
    private var second: Any

    // Mode 0 takes (gatt, characteristic), mode 1 takes (characteristic, gatt)
    constructor(mode: Int, kit: BleDeviceKit, first: Any, second: Any) {
        this.mode = mode
        this.kit = kit
        this.first = first
        this.second = second
    }

    /**
     * Any mode other than 0 or 1 throws NullPointerException.
     */
    override fun run() {

        when (mode) {
            0 -> {
                Log.i(kit.logTag, "set configuration - indicate")
                val gatt = first as BluetoothGatt
                val characteristic = second as BluetoothGattCharacteristic
                gatt.setCharacteristicNotification(characteristic, true)
                val gd = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"))
                gd.value = BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                gatt.writeDescriptor(gd) }
            1 -> {
                Log.i(kit.logTag, "set configuration - write")
                // Seconds elapsed since 2000-01-01 00:00:00
                val dateformat: DateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                // The epoch is parsed in the default time zone, so the count follows local time;
                // one day past it, 86400 seconds become the big-endian bytes 00 01 51 80.
                val date = dateformat.parse("2000-01-01 00:00:00")
                val currentDate = Calendar.getInstance()
                val seconds = (currentDate.time.time - date.time) / 1000
                val bytes = ByteBuffer.allocate(4).putInt(seconds.toInt()).array()

                // Logs each byte as 0..255 for inspection.
                for (b in bytes) {
                    var unsigned = b.toInt()
                    if (unsigned < 0) {
                        unsigned += 0xff + 1
                    }
                    Log.i(kit.logTag, unsigned.toString())
                }
                // Bytes 2 and 4 lead the four time bytes and a trailing 0; written with response,
                // so the result reaches onCharacteristicWrite.
                val byteArray = byteArrayOf(2, 4, bytes[0], bytes[1], bytes[2], bytes[3], 0)
                val characteristic = first as BluetoothGattCharacteristic
                characteristic.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                characteristic.value = byteArray
                (second as BluetoothGatt).writeCharacteristic(characteristic) }
            else -> throw NullPointerException()
        }
    }
}
