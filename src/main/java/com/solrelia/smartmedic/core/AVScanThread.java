/*
 * Runs one antivirus pass on its own thread. In modes 1 and 2 it lists installed packages, keeping
 * only those with a running process in mode 2, posts their count to the handler, then hands each
 * package file to a pool of worker threads. In any other mode it walks external storage
 * recursively and scans matching files directly on this thread. init must be called before start,
 * because it builds the SDK handle and starts the workers that queueScan and isIdle read. After
 * dispatching, run polls until every worker queue is empty and then posts a final bundle.
 */
package com.solrelia.smartmedic.core;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import app.patch.PatchException;
import app.text.StringUtils;

import com.bitdefender.antimalware.BDAVSDK;
import com.bitdefender.antimalware.BDAVScanner;

import java.io.File;
import java.util.List;

public final class AVScanThread extends Thread {
    /**
     * Size of the worker pool; init fills and starts this many slots, and queueScan and isIdle
     * read every slot, so all of them must exist before run.
     */
    public static final int MAX_SCAN_THREADS = 100;
    public static final int SCAN_RESULT_CLEAN = 1;
    public static final int SCAN_RESULT_INFECTED = 2;
    public static final int SCAN_RESULT_SUSPICIOUS = 3;
    public BDScanThread[] scanThreads = new BDScanThread[MAX_SCAN_THREADS];
    private Activity activity = null;
    private BDAVSDK sdk = null;
    /**
     * Volatile so the loop in scanInstalledApps sees a cancel made from another thread; cancel and
     * checkNotCancelled also access it under this object's lock.
     */
    private volatile boolean cancelled = false;
    /**
     * 1 or 2 selects the installed-app scan and any other value selects the external-storage walk;
     * the default is 1.
     */
    private int scanMode = 1;
    private Handler handler;

    /**
     * Scans one file synchronously on the calling thread and posts a bundle holding the label
     * joined to the result text, plus the progress value. Codes 2 and 3 share one branch, code 1
     * has its own, and any other code takes the last branch. A PatchException from the SDK becomes
     * a text carrying its error code instead of propagating.
     */
    private void reportResult(String filePath, String packageName, int progress) {
        String result;
        try {
            BDAVScanner scanner = this.sdk.a();
            int resultCode = scanner.a(filePath, 0);
            if (resultCode == SCAN_RESULT_INFECTED || resultCode == SCAN_RESULT_SUSPICIOUS) {
                result = StringUtils.decode(resultCode == SCAN_RESULT_INFECTED ? "" : "") + StringUtils.decode("") + null;
            } else if (resultCode == SCAN_RESULT_CLEAN) {
                result = StringUtils.decode("");
            } else {
                result = StringUtils.decode("");
            }
        } catch (PatchException ex) {
            result = StringUtils.decode("") + ex.errorCode;
        }

        // insert(0, ...) on an empty builder acts like append, so the label comes first, then the
        // separator, then the result.
        String output = new StringBuilder()
                .insert(0, packageName)
                .append(StringUtils.decode(""))
                .append(result)
                .toString();

        Message message = new Message();
        Bundle bundle = new Bundle();
        bundle.putString(StringUtils.decode(""), output);
        bundle.putInt(StringUtils.decode(""), progress);
        message.obj = bundle;
        // The bundle travels in message.obj while what stays 0, so the handler has to tell message
        // kinds apart by the keys the bundle holds.
        this.handler.sendMessage(message);
    }

    public AVScanThread(Handler handler, Activity activity) {
        this.handler = handler;
        this.activity = activity;
    }

    /**
     * Any exception ends the walk without a report, including the one checkNotCancelled throws
     * after cancel.
     */
    private void scanExternalStorage() {
        try {
            File rootDirectory = Environment.getExternalStorageDirectory();
            scanDirectory(rootDirectory);
        } catch (Exception e) {}
    }

    private void scanInstalledApps() {
        PackageManager pm = this.activity.getPackageManager();
        List<ApplicationInfo> apps = pm.getInstalledApplications(PackageManager.GET_ACTIVITIES);
        int i;
        if (this.scanMode == 2) {
            // keep only packages that belong to a running process
            ActivityManager am = (ActivityManager) this.activity.getSystemService(StringUtils.decode(""));
            List<ActivityManager.RunningAppProcessInfo> procs = am.getRunningAppProcesses();
            // For each package, every running process's package list is searched; a match in any
            // process keeps the package.
            for (i = 0; i < apps.size(); i++) {
                String pkgName = apps.get(i).packageName;
                boolean found = false;
                for (ActivityManager.RunningAppProcessInfo proc : procs) {
                    String[] procPkgs = proc.pkgList;
                    for (String p : procPkgs) {
                        if (p.equals(pkgName)) {
                            found = true;
                            break;
                        }
                    }
                }
                if (!found) {
                    // Removing at i shifts the later entries down by one, so i-- makes the loop
                    // look at the same index again.
                    apps.remove(i);
                    i--;
                }
            }
        }
        // The total is posted before any scan so the receiver knows the count up front; with an
        // empty list the loop below never runs, so the division is never reached.
        int total = apps.size();
        Message message = new Message();
        Bundle bundle = new Bundle();
        bundle.putInt(StringUtils.decode(""), total);
        message.obj = bundle;
        this.handler.sendMessage(message);
        int index = 1;
        for (ApplicationInfo app : apps) {
            // Checked before each dispatch, so a cancel stops new work but jobs already queued on
            // workers still run.
            if (this.cancelled) return;
            // Integer percentage of packages dispatched, e.g. the 3rd of 8 apps gives 3 * 100 / 8
            // = 37, and the last app always gives 100.
            int progress = index * 100 / total;
            scanApp(app.publicSourceDir, StringUtils.decode("") + app.packageName, progress);
            index++;
        }
    }

    /**
     * Queues rather than scans, so the result is handled by a worker thread and not by this
     * method. A PatchException from the SDK skips only this app.
     */
    private void scanApp(String path, String label, int progress) {
        try {
            queueScan(path, this.sdk.a(), label, progress);
        } catch (PatchException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Depth-first recursion; checkNotCancelled runs at each directory and throws to unwind the
     * whole walk. listFiles returns null for unreadable directories, which are skipped. Matching
     * files are reported with progress fixed at 1 because the total is not known here.
     */
    private void scanDirectory(File dir) throws Exception {
        checkNotCancelled();
        if (dir == null) return;
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    scanDirectory(child.getAbsoluteFile());
                } else if (child.isFile() && child.getName().toLowerCase().endsWith(StringUtils.decode(""))) {
                    String label = StringUtils.decode("") + child.getAbsolutePath();
                    reportResult(child.getAbsolutePath(), label, 1);
                }
            }
        }
    }

    // Hands the job to the first idle worker, waiting until one becomes free.
    private void queueScan(String path, BDAVScanner scanner, String label, int progress) {
        // Polls every 100 ms while all workers are busy, with no timeout and no cancel check, so
        // the call returns only once a slot frees up.
        while (true) {
            boolean queued = false;
            for (int i = 0; i < MAX_SCAN_THREADS; i++) {
                // A worker counts as free only when its queue is empty, so a worker receives a job
                // here only when it has nothing else pending.
                if (this.scanThreads[i].pendingCount() == 0) {
                    this.scanThreads[i].enqueue(path, scanner, label, progress, this.handler);
                    Log.d(StringUtils.decode(""),
                            new StringBuilder()
                                    .insert(0, StringUtils.decode(""))
                                    .append(i)
                                    .append(StringUtils.decode(""))
                                    .append(label)
                                    .toString());
                    queued = true;
                    break;
                }
            }
            if (queued) break;
            try {
                Thread.sleep(100L);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
    }

    private void checkNotCancelled() throws Exception {
        synchronized (this) {
            if (this.cancelled) throw new Exception();
        }
    }

    public void setScanMode(int mode) {
        this.scanMode = mode;
    }

    /**
     * Must run before start: it creates the SDK handle and creates and starts every worker slot.
     */
    public void init(Context context, String arg1, String arg2) throws PatchException {
        this.sdk = Util.initSdk(context, arg1, arg2);
        for (int i = 0; i < MAX_SCAN_THREADS; i++) {
            this.scanThreads[i] = new BDScanThread();
            this.scanThreads[i].start();
        }
    }

    /**
     * True only when every worker's queue is empty; a worker removes its entry after handling the
     * result, so a job counts as pending until it is fully processed.
     */
    public boolean isIdle() {
        for (int i = 0; i < MAX_SCAN_THREADS; i++) {
            if (this.scanThreads[i].pendingCount() != 0) return false;
        }
        return true;
    }

    /**
     * Sets the flag under the lock, then calls into the SDK and ignores any PatchException that
     * call throws.
     */
    public void cancel() {
        synchronized (this) {
            this.cancelled = true;
        }
        try {
            this.sdk.e();
        } catch (PatchException e) {}
    }

    @Override
    public void run() {
        // Resets the flag at the start of each run, before the mode is chosen.
        this.cancelled = false;
        if (this.scanMode == 1 || this.scanMode == 2) {
            scanInstalledApps();
        } else {
            scanExternalStorage();
        }
        // Waits for the workers to drain before posting the completion bundle, polling every 100
        // ms.
        while (!isIdle()) {
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        Message message = new Message();
        Bundle bundle = new Bundle();
        bundle.putString(StringUtils.decode(""), StringUtils.decode(""));
        message.obj = bundle;
        this.handler.sendMessage(message);
    }
}
