/*
 * Runs one full scan pass for a ScanActivity off the UI thread. The steps are integrity
 * verification with an optional failure report, an optional delayed start, scan preparation, an
 * overlay-app check, a root check, and finally the scan. The thread holds ScanActivity.scanLock
 * and keeps CommonUtil.loaded true for the whole pass, releasing both on each early return and at
 * the end. Outcomes reach the UI as numbered messages posted to the activity's handler. Progress
 * also depends on activity fields such as rootCheckState and paused, which other code changes
 * while this thread polls them.
 */
package app.scan.task;

import android.util.Log;

import app.integrity.OverlayDetector;
import app.logging.Logger;
import app.messages.CommonUtil;
import app.messages.PathUtil;
import app.messages.StringTriple;
import app.messages.ToastUtils;
import app.strings.DecodedStrings;

import com.WellaVik.mVaccine.b2b2c.activity.ScanActivity;
import com.solrelia.smartmedic.core.SmartMedicJni;
import com.solrelia.smartmedic.core.SmartMedicScannerImpl;
import com.solrelia.smartmedic.core.Util;

/**
 * 스캔 : ScanThread
 */
public final class ScanThread extends Thread {
    /**
     * Activity whose configuration flags this thread reads and whose state fields, scanner and
     * handler it writes and uses throughout run.
     */
    public final ScanActivity activity;

    @Override
    public void run() {
        // Clear the integrity flags so results from an earlier pass cannot carry over into this
        // one.
        activity.integrityFailed = false;
        activity.firstCheckFailed = false;
        activity.secondCheckFailed = false;
        // Taken before any work; each return path below unlocks it and resets CommonUtil.loaded,
        // so the two stay paired.
        ScanActivity.scanLock.lock();
        CommonUtil.loaded = true;
        // A specific verification target takes precedence; without one, the verifier falls back to
        // the default configuration.
        if (activity.verifyTarget != null)
            activity.verifier.load(activity.verifyTarget);
        else
            activity.verifier.loadDefault(activity.verifyDefault);
        if (activity.firstCheckEnabled || activity.secondCheckEnabled) {
            try {
                // The result of prepare gates verify and both validity checks below, while
                // availability is checked on its own, so message 14 is posted whenever the
                // verifier is unavailable, whether or not preparation succeeded.
                boolean prepared = activity.verifier.prepare();
                if (!activity.verifier.isAvailable()) {
                    activity.handler.sendEmptyMessage(14);
                }
                try {
                    // The verifier message comes from a string resource looked up by name;
                    // getIdentifier returns 0 when no such resource exists, getString then throws,
                    // and the empty catch skips setMessage.
                    final String resourceType = DecodedStrings.decodeType("");
                    final String resourceName = DecodedStrings.decode("");
                    final int resourceId = activity.getResources().getIdentifier(resourceName, resourceType, activity.getPackageName());
                    activity.verifier.setMessage(activity.getString(resourceId));
                } catch (Exception e) {
                }
                if (prepared) {
                    if (activity.firstCheckEnabled || activity.secondCheckEnabled)
                        activity.verifier.verify();
                }
                if (prepared) {
                    // A check counts as failed only when it was enabled; for example, with only
                    // the first check enabled, an invalid second result is ignored.
                    if (activity.firstCheckEnabled && !activity.verifier.isFirstValid())
                        activity.firstCheckFailed = true;
                }
                if (prepared) {
                    if (activity.secondCheckEnabled && !activity.verifier.isSecondValid())
                        activity.secondCheckFailed = true;
                }
                // Either failure marks the whole integrity check as failed and notifies the shared
                // result store once.
                if (activity.firstCheckFailed || activity.secondCheckFailed) {
                    activity.integrityFailed = true;
                    ScanActivity.resultStore.notifyIntegrityFailure();
                }
            } catch (Exception e3) {
                // A verifier exception is only printed, so the pass continues with whatever flags
                // were set before it was thrown.
                e3.printStackTrace();
            }
        }

        // The report is sent only for a failed integrity check with reporting turned on.
        if (activity.integrityFailed && activity.reportOnFailure) {
            PathUtil.sendReport(activity.getApplicationContext(), activity.reportTarget);
        }

        // With a delayed start, message 12 is posted, the thread waits one second, then posts
        // message 11.
        if (activity.delayedStart) {
            activity.handler.sendEmptyMessage(12);
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            activity.handler.sendEmptyMessage(11);
        }

        try {
            // Preparation errors are printed and do not stop the pass.
            ScanActivity.prepareScan(activity);
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        /* 루팅, 후킹 */
        activity.integrityFailed = false;
        // The integrity flags are cleared again here, so the verification results above affect
        // only the report and the result store, not the root check or scan below.
        activity.firstCheckFailed = false;
        activity.secondCheckFailed = false;

        // A new scanner is created for every pass and stored on the activity, replacing any
        // scanner from an earlier pass.
        activity.scanner = new SmartMedicScannerImpl(activity);
        boolean overlayFound = false;
        // If OverlayDetector.collectOverlayApps returns any app, message 200 is posted and the
        // root check and scan are skipped; the thread goes straight to the final unlock.
        if (activity.overlayCheckEnabled) {
            if (OverlayDetector.collectOverlayApps(activity.getApplicationContext()).size() > 0)
                overlayFound = true;
        }

        if (overlayFound) {
            Logger.log("",
                    Logger.decode(""));
            activity.handler.sendEmptyMessage(200);
        } else {
            // Listener and scan option are set before any scan starts below, so callbacks for this
            // pass go to a ScanActivityListener bound to the same activity.
            activity.scanner.setListener(new ScanActivityListener(activity));
            activity.scanner.setScanOption(activity.scanOption);
            Logger.log("", StringTriple.decode(""));
            // When the file check fails, message 92 is posted and neither the root check nor the
            // scan runs.
            if (Util.ensureFilesValid(activity.getApplicationContext(), true)) {
                // 0 means the root check is still undecided; the wait loop further down runs until
                // this leaves 0, and the value 2 skips the scan.
                activity.rootCheckState = 0;

                // The root check runs only if it is enabled and at least one reaction (exit, warn
                // or notify) is set; otherwise the state becomes 1 and the scan goes ahead.
                if (activity.rootCheckEnabled && (activity.exitOnDetect || activity.warnOnDetect || activity.notifyOnDetect)) {
                    if (activity.showCheckingMessage) {
                        activity.handler.sendEmptyMessage(15);
                    }
                    String rootResult;
                    // Two-slot output array passed to checkRoot; only slot 0 is read afterwards,
                    // as a package name.
                    String[] rootPackage = new String[2];
                    SmartMedicJni.checkSUFile = activity.suCheckFlags;
                    SmartMedicJni.rooting_DelayExit = activity.rootingDelayExit;
                    rootResult = activity.scanner.checkRoot(activity.rootCheckOption, rootPackage);
                    // A result below 1 may be replaced when the exception rule is enabled, the 2
                    // bit of suCheckFlags is set and PathUtil.matches accepts rootExceptionInfo.
                    if (Integer.parseInt(rootResult) < 1) {
                        if (activity.rootExceptionEnabled &&
                                (activity.suCheckFlags & 2) == 2 &&
                                PathUtil.matches(activity.rootExceptionInfo)) {
                            rootResult = Logger.decode("");
                        }
                    }
                    // Outside debug mode, one specific result value is swapped for another before
                    // the checks below.
                    if (ToastUtils.debugEnabled == false &&
                            StringTriple.decode("").equals(rootResult)) {
                        rootResult = Logger.decode("");
                    }

                    // For this result, the detected package name is turned into an app label; a
                    // null or empty name leaves the label empty, and a missing label replaces the
                    // result.
                    if (StringTriple.decode("").equals(rootResult)) {
                        activity.detectedAppName = rootPackage[0];
                        if (ToastUtils.logEnabled) {
                            Log.d("", new StringBuilder().append(Logger.decode("")).append(rootPackage[0]).toString());
                        }
                        if (activity.detectedAppName != null && !activity.detectedAppName.equals("")) {
                            activity.detectedAppName = CommonUtil.getAppLabel(activity, activity.detectedAppName);
                            if (activity.detectedAppName == null) {
                                rootResult = StringTriple.decode("");
                            }
                        } else {
                            activity.detectedAppName = "";
                        }
                    }
                    // Worked example: a result of "3" posts 94 and "4" posts 93, both ending the
                    // pass at once; any other positive value ends it with 98 when exitOnDetect is
                    // set, or else posts 96 or 95 and waits below. A result of "0" sets the state
                    // to 1 and the scan goes ahead.
                    if (Integer.parseInt(rootResult) > 0) {
                        if (Integer.parseInt(rootResult) == 3) {
                            activity.handler.sendEmptyMessage(94);
                            ScanActivity.scanLock.unlock();
                            CommonUtil.loaded = false;
                            return;
                        } else if (Integer.parseInt(rootResult) == 4) {
                            activity.handler.sendEmptyMessage(93);
                            ScanActivity.scanLock.unlock();
                            CommonUtil.loaded = false;
                            return;
                        } else if (activity.exitOnDetect) {
                            activity.handler.sendEmptyMessage(98);
                            ScanActivity.scanLock.unlock();
                            CommonUtil.loaded = false;
                            return;
                        } else if (activity.warnOnDetect) {
                            activity.handler.sendEmptyMessage(96);
                        } else if (activity.notifyOnDetect) {
                            activity.handler.sendEmptyMessage(95);
                        }
                    } else
                        activity.rootCheckState = 1;
                } else
                    activity.rootCheckState = 1;

                // Polls once a second until other code moves rootCheckState off 0; this blocks
                // only after a warn or notify message, because every other path has set the state
                // to 1 or returned.
                while (activity.rootCheckState == 0) {
                    try {
                        Thread.sleep(1000L);
                    } catch (Exception iee) {
                    }
                }

                Logger.log("", Logger.decode(""));
                // State 2 skips the scan but still reaches the final unlock.
                if (activity.rootCheckState != 2) {
                    // Message 5 is posted only when no scan is started here and silent mode is
                    // off.
                    if (!activity.startScan && !activity.silentMode)
                        activity.handler.sendEmptyMessage(5);

                    activity.scanStartTime = System.currentTimeMillis();
                    if (ToastUtils.logEnabled) {
                        Log.d(StringTriple.decode(""), new StringBuilder()
                                .append(Logger.decode("")).append(activity.scanStartTime).toString());
                    }

                    // A custom scan uses the activity's target list; otherwise the full scan runs.
                    if (activity.startScan) {
                        if (activity.customScan) {
                            activity.scanner.setTargets(activity.scanTargets);
                            // With pause support, every 500 ms this thread calls resume whenever
                            // the scanner is running and the activity is not paused, and the loop
                            // keeps going while paused even after the scanner has stopped.
                            if (activity.pauseSupported) {
                                activity.scanner.startCustomScan();
                                while (activity.scanner.isRunning() || activity.paused) {
                                    try {
                                        Thread.sleep(500L);
                                    } catch (InterruptedException e3) {
                                        e3.printStackTrace();
                                    }
                                    if (activity.scanner.isRunning() && !activity.paused) {
                                        activity.scanner.resume();
                                    }
                                }
                                System.currentTimeMillis();
                            } else {
                                activity.scanner.startCustomScan();
                            }
                        } else
                            activity.scanner.startScan();
                    }

                    // Blocks until the scanner stops, polling every 500 ms; interruptions are
                    // printed and the wait goes on.
                    while (activity.scanner.isRunning()) {
                        try {
                            Thread.sleep(500L);
                        } catch (InterruptedException e3) {
                            e3.printStackTrace();
                        }
                    }

                    // In silent mode, the database log is written once the scan has ended.
                    if (activity.silentMode) {
                        activity.scanner.writeDbLog();
                    }
                }
            } else {
                activity.handler.sendEmptyMessage(92);
            }
        }
        // Normal exit path: release the lock and clear the loaded flag, the same as the early
        // returns above.
        ScanActivity.scanLock.unlock();
        CommonUtil.loaded = false;
    }

    public ScanThread(ScanActivity activity) {
        super();
        this.activity = activity;
    }
}
