package app.device.register.ui;

import android.content.DialogInterface;

import com.melvirio.ctc.views.device.register.DeviceRegisterActivity;

/**
 * Confirms the registration of the device given at construction.
 */
public final class RegisterConfirmListener implements DialogInterface.OnClickListener {
    public final DeviceInfo device;
    public final DeviceRegisterActivity.RegistrableDeviceListener listener;

    public RegisterConfirmListener(DeviceRegisterActivity.RegistrableDeviceListener listener, DeviceInfo deviceInfo) {
        this.listener = listener;
        this.device = deviceInfo;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // The device passed in when the dialog was built is the one registered.
        DeviceRegisterActivity.registerDevice(this.listener.activity, this.device);
    }
}
