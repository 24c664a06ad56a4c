/*
 * Toggles device scanning from the search button, using the button's tag as state: "0" means idle
 * and anything else means stop.
 */
package app.device.register.ui;

import android.view.View;

import com.melvirio.ctc.views.device.register.DeviceRegisterActivity;

public final class ScanToggleClickListener implements View.OnClickListener {
    public final DeviceRegisterActivity activity;

    public ScanToggleClickListener(DeviceRegisterActivity deviceRegisterActivity) {
        this.activity = deviceRegisterActivity;
    }

    @Override
    public final void onClick(View view) {
        // The tag must be set before the first click, since a null tag would throw here.
        if (this.activity.searchButton.getTag().equals("0")) {
            this.activity.progressBar.setVisibility(View.VISIBLE);
            this.activity.searchButton.setText("기기 검색 정지(Stop device)");
            this.activity.searchButton.setTag("1");
            // Clearing and notifying before scanning keeps rows from an earlier scan out of the
            // new results.
            this.activity.registrableAdapter.devices.clear();
            this.activity.registrableAdapter.notifyDataSetChanged();
            this.activity.bleScanner.scanForDevices(this.activity, 120);
            return;
        }
        // Only stopScan runs here; the tag, button text and progress bar are not reset in this
        // listener.
        this.activity.bleScanner.stopScan();
    }
}
