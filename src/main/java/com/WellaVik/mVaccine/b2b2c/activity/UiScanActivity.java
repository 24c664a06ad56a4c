/*
 * Shows the scan as fragments that replace one another in the content root. onCreate looks up a
 * back-button view by resource name and shows a ScanFragment, whose controller starts the scan.
 * showPage swaps in AppListFragment for request 9002, or ScanResultFragment with the result code
 * and counts for 9003. Back presses while the scan fragment's controller is running go through
 * DialogTask with code 804 instead of leaving.
 */
package com.WellaVik.mVaccine.b2b2c.activity;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import app.messages.DecoderThread;
import app.messages.StringTriple;
import app.scan.ui.AppListFragment;
import app.scan.ui.DialogTask;
import app.scan.ui.ScanFragment;
import app.scan.ui.ScanResultFragment;

/** The scan with screens: the scanning fragment first, then the found apps or the result counts. */
public final class UiScanActivity extends Activity {
    public View backButton;
    public ScanFragment scanFragment;

    /** The id of the resource with this type and name. */
    public static int getResourceId(Context context, String type, String name) {
        // getIdentifier returns 0 when nothing of that type and name exists.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        backButton = findViewById(getResourceId(this, DecoderThread.decode(""), StringTriple.decode("")));
        scanFragment = new ScanFragment();
        show(scanFragment);
    }

    /** Shows the page for the request: 9002 the apps found, 9003 the counts. */
    public void showPage(int requestCode, int resultCode, int[] results) {
        // No page is shown once the activity is finishing.
        if (isFinishing())
            return;
        // Request codes other than 9002 and 9003 show nothing.
        if (requestCode == 9002) {
            show(new AppListFragment());
        } else if (requestCode == 9003) {
            ScanResultFragment page = new ScanResultFragment();
            Bundle args = new Bundle();
            args.putInt(DecoderThread.decode(""), resultCode);
            args.putIntArray(StringTriple.decode(""), results);
            page.setArguments(args);
            show(page);
        }
    }

    private void show(Fragment page) {
        // With commitAllowingStateLoss, a page change after the state is saved does not throw,
        // although that change may be lost on restore.
        getFragmentManager().beginTransaction().replace(android.R.id.content, page).commitAllowingStateLoss();
    }

    @Override
    public void onBackPressed() {
        // While a scan runs, DialogTask with code 804 is run directly on the UI thread and the
        // usual back handling is skipped.
        if (scanFragment.task != null && scanFragment.task.running)
            new DialogTask(scanFragment.task, 804, null).run();
        else
            super.onBackPressed();
    }
}
