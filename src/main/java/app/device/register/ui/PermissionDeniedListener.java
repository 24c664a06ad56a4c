/*
 * A dialog button listener that shows a long toast saying the page cannot be used without the
 * permission, then closes the registration activity.
 */
package app.device.register.ui;

import android.content.DialogInterface;
import android.widget.Toast;

import com.melvirio.ctc.views.device.register.DeviceRegisterActivity;

public final class PermissionDeniedListener implements DialogInterface.OnClickListener {
    public final DeviceRegisterActivity activity;

    public PermissionDeniedListener(DeviceRegisterActivity deviceRegisterActivity) {
        this.activity = deviceRegisterActivity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        Toast.makeText(this.activity, "권한을 설정하지 않으면 해당 페이지를 사용할 수 없습니다.", Toast.LENGTH_LONG).show();
        // The toast belongs to the system, so it stays visible after the activity finishes.
        this.activity.finish();
    }
}
