package app.device.register.ui;

import android.content.DialogInterface;

import com.melvirio.ctc.views.device.register.DeviceRegisterActivity;

/**
 * Same action as RegisterConfirmListener: registers the device captured when the alert was created.
 */
public final class ReplaceConfirmListener implements DialogInterface.OnClickListener {
    public final DeviceInfo device;
    public final DeviceRegisterActivity.RegistrableDeviceListener listener;

    public ReplaceConfirmListener(DeviceRegisterActivity.RegistrableDeviceListener listener, DeviceInfo deviceInfo) {
        this.listener = listener;
        this.device = deviceInfo;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // The device passed in when the alert was built is the one registered.
        DeviceRegisterActivity.registerDevice(this.listener.activity, this.device);
    }
}
