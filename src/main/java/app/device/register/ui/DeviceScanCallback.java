/*
 * Callback contract for a device scan: lists of found devices, connection state changes, and
 * readings with two optional extra values.
 */
package app.device.register.ui;

import app.ble.ConnectionState;

import java.util.ArrayList;

public interface DeviceScanCallback {
    void onDevicesFound(ArrayList<DeviceInfo> devices);

    void onStateChanged(ConnectionState state);

    void onValuesReceived(float value, Float secondValue, Float thirdValue);
}
