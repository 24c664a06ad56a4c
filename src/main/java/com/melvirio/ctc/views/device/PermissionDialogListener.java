/*
 * Reacts to a dialog button according to an action code fixed at construction, acting on the
 * DeviceConnectActivity held as owner. Code 1 clears the activity's permissionDialog reference and
 * finishes it. Code 0 opens the system details settings page for this app's package, or the
 * general application list when that page cannot be started, then finishes the activity and clears
 * the reference.
 */
package com.melvirio.ctc.views.device;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

public final class PermissionDialogListener implements DialogInterface.OnClickListener {
    /**
     * Only 0 and 1 are handled, and owner must be a DeviceConnectActivity or the casts fail.
     */
    public final int action;
    public final Object owner;

    public PermissionDialogListener(int i, Object obj) {
        this.action = i;
        this.owner = obj;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        DeviceConnectActivity deviceConnectActivity;
        try {
            if (this.action != 0) {
                if (this.action != 1) {
                    // Any other code ends here, because throw null raises a NullPointerException.
                    throw null;
                }
                deviceConnectActivity = (DeviceConnectActivity) this.owner;
                deviceConnectActivity.permissionDialog = null;
                deviceConnectActivity.finish();
                return;
            }
            // Open this app's details page in the system settings
            Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("package:");
            // Builds a URI of the form package:<name> that points the settings page at this app.
            stringBuilder.append(((DeviceConnectActivity) this.owner).getPackageName());
            Intent data = intent.setData(Uri.parse(stringBuilder.toString()));
            ((DeviceConnectActivity) this.owner).startActivity(data);
            ((DeviceConnectActivity) this.owner).finish();
            ((DeviceConnectActivity) this.owner).permissionDialog = null;
        } catch (ActivityNotFoundException unused) {
            // Fall back to the general application list
            Intent intent = new Intent("android.settings.MANAGE_APPLICATIONS_SETTINGS");
            ((DeviceConnectActivity) this.owner).startActivity(intent);
            ((DeviceConnectActivity) this.owner).finish();
            ((DeviceConnectActivity) this.owner).permissionDialog = null;
        }
    }
}
