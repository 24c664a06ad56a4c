/*
 * Carries a page id, a variant and a count array so that code off the UI thread can post it with
 * runOnUiThread. On the UI thread it asks UiScanActivity to show that page with those values.
 */
package app.scan.ui;

import com.WellaVik.mVaccine.b2b2c.activity.UiScanActivity;

public final class ScanResultRunnable implements Runnable {
    public final DialogController owner;
    public final int requestCode;
    public final int resultCode;
    public final int[] results;

    public ScanResultRunnable(DialogController controller, int req, int res, int[] data) {
        this.owner = controller;
        this.requestCode = req;
        this.resultCode = res;
        this.results = data;
    }

    @Override
    public void run() {
        ((UiScanActivity) this.owner.fragment.getActivity()).showPage(this.requestCode, this.resultCode, this.results);
    }
}
