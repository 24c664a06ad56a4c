/*
 * A dialog button listener that clears a registered device's saved record and then refreshes the
 * activity's registered-device list.
 */
package app.device.register.ui;

import android.content.DialogInterface;

import app.common.util.PreferenceUtils;

import com.melvirio.ctc.views.device.register.DeviceRegisterActivity;

public final class UnregisterDeviceListener implements DialogInterface.OnClickListener {
    public final DeviceInfo device;
    public final DeviceRegisterActivity.RegisteredDeviceListener listener;

    public UnregisterDeviceListener(DeviceRegisterActivity.RegisteredDeviceListener listener, DeviceInfo deviceInfo) {
        this.listener = listener;
        this.device = deviceInfo;
    }

    /**
     * The device must have a non-null deviceType, or reading typeKey throws. Types sharing a
     * typeKey share one record, so this clears it whichever of them saved it.
     */
    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // Clears the stored device of this type, then refreshes the list.
        PreferenceUtils.saveString(this.listener.activity, this.device.deviceType.typeKey, null);
        this.listener.activity.refreshRegisteredDevices();
    }
}
