package app.device.register.ui;

import android.view.View;

import com.melvirio.ctc.views.device.register.DeviceRegisterActivity;

/**
 * The search button's tag holds the state: "0" means idle, so a click starts a scan.
 */
public final class ScanToggleClickListener implements View.OnClickListener {
    public final DeviceRegisterActivity newRegisterAdapter;

    public ScanToggleClickListener(DeviceRegisterActivity deviceRegisterActivity) {
        this.newRegisterAdapter = deviceRegisterActivity;
    }

    @Override
    public final void onClick(View view) {
        if (this.newRegisterAdapter.searchButton.getTag().equals("0")) {
            this.newRegisterAdapter.progressBar.setVisibility(0);
            this.newRegisterAdapter.searchButton.setText("기기 검색 정지(Stop device)");
            this.newRegisterAdapter.searchButton.setTag("1");
            // Old results are cleared before the new scan starts.
            this.newRegisterAdapter.registrableAdapter.devices.clear();
            this.newRegisterAdapter.registrableAdapter.notifyDataSetChanged();
            // The activity receives the scan results.
            this.newRegisterAdapter.bleScanner.scanForDevices(this.newRegisterAdapter, 120);
            return;
        }
        // A tag other than "0" only stops the scan. The text and tag are not reset here.
        this.newRegisterAdapter.bleScanner.stopScan();
    }
}
