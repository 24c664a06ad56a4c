package app.device.register.ui;

import android.content.DialogInterface;

import com.melvirio.ctc.views.device.register.DeviceRegisterActivity;

/**
 * Confirms a deletion from the registrable list for the device given at construction.
 */
public final class DeleteConfirmListener implements DialogInterface.OnClickListener {
    public final DeviceInfo device;
    public final DeviceRegisterActivity.RegistrableDeviceListener listener;

    public DeleteConfirmListener(DeviceRegisterActivity.RegistrableDeviceListener listener, DeviceInfo deviceInfo) {
        this.listener = listener;
        this.device = deviceInfo;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // The device passed in when the dialog was built is the one removed.
        DeviceRegisterActivity.removeDevice(this.listener.activity, this.device);
    }
}
