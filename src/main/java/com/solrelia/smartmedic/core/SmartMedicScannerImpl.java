package com.solrelia.smartmedic.core;

import android.content.Context;

import app.common.log.Logger;
import app.integrity.ScanListener;
import app.integrity.FileScanner;

/**
 * The scan engine as the SDK's screens and services use it: the engine's events
 * (SmartMedicJni.Callback) are handed to the ScanListener.
 */
public final class SmartMedicScannerImpl implements FileScanner, SmartMedicJni.Callback {
    public Context context;
    public SmartMedicJni jni;
    public ScanListener listener;
    public int scanOption;
    public String[] targets = new String[0];
    public String scanName = "";
    public String pendingResult = "";
    public volatile boolean running;
    public volatile boolean paused;
    public volatile boolean stopped;

    public SmartMedicScannerImpl(Context context) {
        this.context = context;
        this.jni = new SmartMedicJni(context, this);
    }

    /** The listener that receives the scan's events. */
    public void setListener(ScanListener listener) {
        this.listener = listener;
    }

    /** Scan options: 1 scans files, 2 scans processes. */
    public void setScanOption(int option) {
        this.scanOption = option;
    }

    /** The files or packages a custom scan checks. */
    public void setTargets(String[] targets) {
        this.targets = targets != null ? targets : new String[0];
    }

    /** Rooting check: returns the engine's result code, out[0] the package that caused it. */
    public String checkRoot(boolean externalSu, String[] out) {
        return jni.checkRootAndReturnPackage(context, externalSu, out);
    }

    /** The listener reported the end of the scan. */
    public void markFinished() {
        running = false;
    }

    /** Starts the full scan in the background. */
    public void startScan() {
        start(new Runnable() {
            @Override
            public void run() {
                jni.checkAll((scanOption & 1) == 1, (scanOption & 2) == 2);
            }
        });
    }

    /** Starts the custom scan of the targets in the background; it waits while paused. */
    public void startCustomScan() {
        start(new Runnable() {
            @Override
            public void run() {
                onEvent(SmartMedicJni.CB_START, scanName);
                for (String target : targets) {
                    while (paused && !stopped) {
                        try {
                            Thread.sleep(100L);
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                    if (stopped)
                        break;
                    onEvent(SmartMedicJni.CB_FILE_START, target);
                    onMessage(SmartMedicJni.CB_FILE_END, jni.checkFile(target));
                    onEvent(SmartMedicJni.CB_FILE_END, target);
                }
                onEvent(SmartMedicJni.CB_END, scanName);
            }
        });
    }

    private void start(final Runnable scan) {
        running = true;
        paused = false;
        stopped = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    scan.run();
                } finally {
                    running = false;
                }
            }
        }).start();
    }

    /** Whether a scan is running. */
    public boolean isRunning() {
        return running;
    }

    /** Resumes a paused scan. */
    public void resume() {
        paused = false;
    }

    /** Ends a silent scan: writes the engine's last database log. */
    public void writeDbLog() {
        Logger.log(Constants.LOG_TAG, jni.lastDbLog());
    }

    public void stopScan() {
        stopped = true;
        jni.cancelScan();
    }

    public void cancelScan() {
        stopped = true;
        jni.muteCallbacks();
        jni.cancelCheck();
    }

    public void finishScan() {
        running = false;
        listener = null;
    }

    @Override
    public void setEnabled(boolean enabled) {
        jni.enabled = enabled;
    }

    /** Checks one file; returns what the engine found in it ("" for nothing). */
    @Override
    public String scanFile(String path) {
        return jni.checkFile(path);
    }

    @Override
    public void onEvent(int responseCode, String packagePath) {
        ScanListener target = listener;
        if (target == null)
            return;
        if (responseCode == SmartMedicJni.CB_START) {
            target.onScanStarted(packagePath, targets.length > 0 ? targets.length
                    : context.getPackageManager().getInstalledPackages(0).size());
        } else if (responseCode == SmartMedicJni.CB_FILE_END) {
            String result = pendingResult;
            pendingResult = "";
            target.onItemScanned(packagePath, result != null ? result : "");
        } else if (responseCode == SmartMedicJni.CB_END) {
            target.onScanComplete(packagePath);
        }
    }

    /** The engine's finding for the file being checked. */
    @Override
    public void onMessage(int responseCode, String message) {
        pendingResult = message;
    }
}
