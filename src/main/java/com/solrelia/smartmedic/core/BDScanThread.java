/*
 * A worker that checks its own job queue every 100 ms and scans one queued file per wake-up,
 * passing the outcome to a ScanListener if one has been set. Jobs are stored across four parallel
 * lists that enqueue appends to and removeFirstEntry trims together, so index 0 of each list
 * always describes the same job. AVScanThread adds jobs through enqueue and reads pendingCount to
 * find a free worker.
 */
package com.solrelia.smartmedic.core;

import android.os.Handler;
import android.util.Log;

import app.integrity.ScanListener;
import app.patch.PatchException;
import app.text.StringUtils;

import com.bitdefender.antimalware.BDAVScanner;

import java.util.ArrayList;

public final class BDScanThread extends Thread {
    public Handler handler;
    public ScanListener listener;
    /**
     * run keeps polling for as long as this stays true.
     */
    public boolean running = true;
    public int scannedCount = 0;
    /**
     * Parallel queues: the same index in paths, scanners, labels and progresses belongs to one
     * job.
     */
    public ArrayList paths = new ArrayList();
    public ArrayList scanners = new ArrayList();
    public ArrayList labels = new ArrayList();
    public ArrayList progresses = new ArrayList();

    public synchronized void removeFirstEntry() {
        this.paths.remove(0);
        this.scanners.remove(0);
        this.labels.remove(0);
        this.progresses.remove(0);
    }

    public synchronized int pendingCount() {
        return this.paths.size();
    }

    /**
     * Appends one entry to each list under the lock and replaces the stored handler, so the last
     * caller's handler is the one kept.
     */
    public synchronized void enqueue(String path, BDAVScanner scanner, String label, int progress, Handler handler) {
        paths.add(path);
        scanners.add(scanner);
        labels.add(label);
        progresses.add(Integer.valueOf(progress));
        this.handler = handler;
    }

    /**
     * Same as the handler variant, but it replaces the stored listener; a listener once set stays
     * in place for later jobs.
     */
    public synchronized void enqueue(String path, BDAVScanner scanner, String label, int progress, ScanListener listener) {
        paths.add(path);
        scanners.add(scanner);
        labels.add(label);
        progresses.add(Integer.valueOf(progress));
        this.listener = listener;
    }

    /**
     * Reads the head job without removing it, so pendingCount stays nonzero until the result has
     * been delivered, and AVScanThread.isIdle relies on that.
     */
    public boolean processNext() {
        if (paths.isEmpty()) {
            return false;
        }
        if (scanners.isEmpty()) {
            return false;
        }

        String path = (String) paths.get(0);
        BDAVScanner scanner = (BDAVScanner) scanners.get(0);
        String label = (String) labels.get(0);
        Integer progress = (Integer) progresses.get(0);
        scannedCount++;

        // Stays 0 when the scan throws, which falls to the final else branch.
        int scanResult = 0;
        try {
            scanResult = scanner.a(path, 0);
        } catch (PatchException ex) {
            ex.printStackTrace();
        }

        String resultText;
        if (scanResult == AVScanThread.SCAN_RESULT_INFECTED || scanResult == AVScanThread.SCAN_RESULT_SUSPICIOUS) {
            String status = StringUtils.decrypt(scanResult == AVScanThread.SCAN_RESULT_INFECTED ? "" : "") +
                            StringUtils.decrypt("");
            resultText = new StringBuilder()
                    .insert(0, status)
                    .append((String) null)
                    .toString();
        } else if (scanResult == AVScanThread.SCAN_RESULT_CLEAN) {
            resultText = StringUtils.decrypt("");
        } else {
            resultText = StringUtils.decrypt("");
        }

        String message = new StringBuilder()
                .insert(0, label)
                .append(StringUtils.decrypt(""))
                .append(resultText)
                .toString();

        // The listener gets an empty string when the result text matches one particular decrypted
        // value, and otherwise gets a prefixed result text.
        if (listener != null) {
            if (!resultText.equalsIgnoreCase(StringUtils.decrypt(""))) {
                listener.onItemScanned(path, new StringBuilder()
                        .insert(0, StringUtils.decrypt(""))
                        .append(resultText)
                        .toString());
            } else {
                listener.onItemScanned(path, "");
            }
        }

        removeFirstEntry();
        Log.d(StringUtils.decrypt(""), new StringBuilder()
                .insert(0, StringUtils.decrypt(""))
                .append(message)
                .toString());
        return true;
    }

    @Override
    public void run() {
        // The thread sleeps before each check, so a freshly queued job waits up to about 100 ms
        // before it is scanned.
        while (running) {
            try {
                Thread.sleep(100L);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
            if (pendingCount() > 0) processNext();
        }
    }
}
