/*
 * Enables updates on one characteristic after a delay by writing the 0x2902 configuration
 * descriptor: mode 0 turns on indications, while modes 1 and 2 turn on notifications. Arguments
 * are cast in the constructor, so a wrong type fails when the task is built, not when the Handler
 * runs it.
 */
package app.ble

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import java.util.UUID

class NotifyEnableTask : Runnable {

    private var mode = 0
    private lateinit var characteristic: BluetoothGattCharacteristic
    private lateinit var gatt: BluetoothGatt

    constructor(mode: Int, gatt: Any, characteristic: Any) {
        this.mode = mode
        this.gatt = gatt as BluetoothGatt
        this.characteristic = characteristic as BluetoothGattCharacteristic
    }

    /**
     * setCharacteristicNotification enables local delivery to onCharacteristicChanged, and the
     * descriptor write asks the device to send; any other mode throws NullPointerException.
     */
    override fun run() {

        when (mode) {
            0 -> {
                gatt.setCharacteristicNotification(characteristic, true)
                val gd = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"))
                gd.value = BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                gatt.writeDescriptor(gd)
            }
            1,2 -> {
                gatt.setCharacteristicNotification(characteristic, true)
                val gd = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"))
                gd.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                gatt.writeDescriptor(gd) }
            else -> throw NullPointerException()
        }
    }
}
