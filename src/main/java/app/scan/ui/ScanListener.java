/*
 * Feeds scanner callbacks into a DialogController's counters and database. onScanStarted resets
 * progress, processed and matches and records the scan name and total. Each onItemScanned call
 * advances progress and reports a percentage. It refreshes the shown entry through the UI thread
 * and stores new non-system packages that have a verdict. onScanComplete waits one second and then
 * posts result page 9002 or 9003 to the UI thread, depending on whether the database holds
 * entries. After that it calls finishScan.
 */
package app.scan.ui;

import android.content.pm.PackageManager;

import app.logging.core.debug.Logger;
import app.messages.PathUtil;

import lib.text.codec.DecodedStrings;

import java.util.ArrayList;
import java.util.HashMap;

public final class ScanListener implements app.integrity.ScanListener {
    public final DialogController scan;
    /**
     * Name given to onScanStarted, checked again in onScanComplete to decide whether a result page
     * is posted.
     */
    public String currentName;

    @Override
    public void onScanStarted(String tag, int value) {
        Logger.log(this.scan.fragment.tag, new StringBuilder().insert(0, DecodedStrings.decodeMarker("")).append(tag).append(DecodedStrings.decodeMarker("")).append(value).append(DecodedStrings.decodeMarker("")).toString());
        DialogController dialog = this.scan;
        dialog.running = true;
        this.currentName = tag;
        dialog.total = value;
        dialog.progress = 0;
        dialog.processed = 0;
        dialog.matches = 0;
        if (tag.equals("")) {
            ArrayList results = new ArrayList();
            HashMap apps = new HashMap();
        }
    }

    @Override
    public void onScanComplete(String path) {
        DialogController dc = this.scan;
        dc.running = false;
        // A cancelled scan returns here without posting a page or calling finishScan.
        if (dc.isCancelled()) {
            return;
        }
        try {
            // Interruption of the one-second wait is ignored and completion goes on.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
        }
        // finishScan below runs whether or not this branch posts a page.
        if (this.currentName.equals("")) {
            if (this.scan.database.getAllEntries().size() > 0) {
                this.scan.fragment.getActivity().runOnUiThread(new ScanResultRunnable(this.scan, 9002, 0, null));
            } else {
                // With no stored entries, page 9003 gets the progress count followed by two zeros.
                int[] results = new int[3];results[0]=this.scan.progress;results[1]=0;results[2]=0;
                this.scan.fragment.getActivity().runOnUiThread(new ScanResultRunnable(this.scan, 9003, 0, results));
            }
        }
        this.scan.scanner.finishScan();
    }

    @Override
    public void onItemScanned(String key, String value) {
        DialogController dc;
        DialogController dc2 = this.scan;
        Integer[] args = new Integer[1];
        // Progress is advanced before any filtering, so every item counts toward the percentage.
        // With a total of 200, the 50th item reports 25. total must be non-zero.
        args[0]= ((++dc2.progress)*100)/dc2.total;
        DialogController.reportProgress(dc2, args);
        dc = this.scan;
        // Refresh the shown entry on every tenth item.
        if (dc.progress % 10 == 0) {
            dc.fragment.getActivity().runOnUiThread(new DialogTask(this.scan, 803, key));
        }
        PackageManager pm = this.scan.context.getPackageManager();
        // System packages and null keys or values are skipped only after progress has been
        // counted.
        if (PathUtil.isSystemPackage(pm, key)) {
            return;
        }
        if (key == null || value == null) {
            return;
        }
        Logger.log(this.scan.fragment.tag, new StringBuilder()
                .insert(0, DecodedStrings.decodeMarker("")).append(key).append(DecodedStrings.decodeMarker("")).append(value).append(DecodedStrings.decodeMarker(""))
                .toString());
        // An empty verdict string is not counted as processed and is not stored.
        if (value.length() > 0) {
            ++this.scan.processed;
            // The marker is counted as a match and stripped before the value is stored.
            if (value.contains(DecodedStrings.decodeMarker(""))) {
                ++this.scan.matches;
                value = value.replace(DecodedStrings.decodeMarker(""), "");
            }
            // hasPackage is checked first so a package already recorded is not inserted twice.
            if (!this.scan.database.hasPackage(key)) {
                this.scan.database.insertEntry("", key, value, DecodedStrings.decodeMarker(""));
            }
        }
    }

    @Override
    public void onStateChanged(boolean handled) {
    }

    public ScanListener(DialogController dialog) {
        this.scan = dialog;
    }

    @Override
    public void onItemScored(String key, float value) {
    }

}
