/*
 * A dialog button listener that opens the system app-details settings screen for this app and
 * waits for the user to come back.
 */
package app.device.register.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.melvirio.ctc.views.device.register.DeviceRegisterActivity;

public final class OpenAppSettingsListener implements DialogInterface.OnClickListener {
    public final DeviceRegisterActivity activity;

    public OpenAppSettingsListener(DeviceRegisterActivity deviceRegisterActivity) {
        this.activity = deviceRegisterActivity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        DeviceRegisterActivity deviceRegisterActivity = this.activity;
        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
        // The data URI takes the form package:<name>, which the settings action uses to choose
        // which app to show.
        intent.setData(Uri.parse(new StringBuilder("package:").append(this.activity.getPackageName()).toString()));
        // Request code 9001 lets the activity's result handler recognize the return from settings.
        deviceRegisterActivity.startActivityForResult(intent, 9001);
    }
}
