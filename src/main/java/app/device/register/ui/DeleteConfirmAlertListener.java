package app.device.register.ui;

import android.content.DialogInterface;

import com.melvirio.ctc.views.device.register.DeviceRegisterActivity;

/**
 * Same action as DeleteConfirmListener: removes the device captured when the alert was created.
 */
public final class DeleteConfirmAlertListener implements DialogInterface.OnClickListener {
    public final DeviceInfo device;
    public final DeviceRegisterActivity.RegistrableDeviceListener listener;

    public DeleteConfirmAlertListener(DeviceRegisterActivity.RegistrableDeviceListener listener, DeviceInfo deviceInfo) {
        this.listener = listener;
        this.device = deviceInfo;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // The device passed in when the alert was built is the one removed.
        DeviceRegisterActivity.removeDevice(this.listener.activity, this.device);
    }
}
