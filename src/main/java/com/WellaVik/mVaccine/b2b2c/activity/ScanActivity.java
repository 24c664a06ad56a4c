/*
 * Runs a scan whose outcome becomes this activity's result code. onCreate reads the scan options
 * from the intent, opens the PackageDatabase, creates an AppIron verifier, and sets up a
 * main-looper handler that passes each message code to dispatch. It then starts ScanThread with
 * this activity. dispatch either shows the stop dialog or calls end(), which sets rootCheckState
 * to 2, sets the result, and finishes the activity. Codes it does not map go to ToastUtils.
 * onPause and onDestroy pause or stop the scanner.
 */
package com.WellaVik.mVaccine.b2b2c.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.integrity.DatabaseManager;
import app.logging.Logger;
import app.messages.PackageDatabase;
import app.messages.StringTriple;
import app.messages.ToastUtils;
import app.scan.task.ScanRestartListener;
import app.scan.task.ScanStopListener;
import app.scan.task.ScanThread;
import app.strings.DecodedStrings;

import com.barun.appiron.android.AppIron;
import com.solrelia.smartmedic.core.Constants;
import com.solrelia.smartmedic.core.SmartMedicScannerImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;

/** Runs the scan (ScanThread) and ends with the Constants result code of what it found. */
public final class ScanActivity extends Activity {
    /**
     * The lock is static, so one lock is shared by every instance.
     */
    public static ReentrantLock scanLock = new ReentrantLock();
    /**
     * This field is static and is replaced on each onCreate.
     */
    public static PackageDatabase resultStore;

    public Handler handler;
    public AlertDialog dialog;
    public AppIron verifier;
    public SmartMedicScannerImpl scanner;

    public String verifyTarget;
    public Activity verifyDefault;
    public boolean firstCheckEnabled, secondCheckEnabled, reportOnFailure, delayedStart, overlayCheckEnabled;
    public boolean rootCheckEnabled, exitOnDetect, warnOnDetect, notifyOnDetect, showCheckingMessage, rootCheckOption;
    public boolean rootExceptionEnabled, startScan, silentMode, customScan, pauseSupported;
    public String reportTarget, rootExceptionInfo, resultKey;
    public int scanOption, suCheckFlags, rootingDelayExit;
    public String[] scanTargets;

    /**
     * These fields are volatile so that a value written on one thread is seen on another. end(),
     * run through the main-looper handler, sets rootCheckState on the main thread.
     */
    public volatile boolean integrityFailed, firstCheckFailed, secondCheckFailed;
    public volatile boolean paused, scanning, stopRequested, restartPending;
    public volatile int rootCheckState;
    public String detectedAppName, currentPackage;
    public long scanStartTime;
    public int scanTotal, scannedCount, detectedCount, flaggedCount;
    public ArrayList<HashMap<String, String>> detectedApps;
    public HashMap<String, String> detectedPackages;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        verifyTarget = intent.getStringExtra(DecodedStrings.decode(""));
        // verifyDefault always starts as this activity.
        verifyDefault = this;
        firstCheckEnabled = intent.getBooleanExtra(Logger.decode(""), false);
        secondCheckEnabled = intent.getBooleanExtra(DecodedStrings.decode(""), false);
        reportOnFailure = intent.getBooleanExtra(Logger.decode(""), false);
        reportTarget = intent.getStringExtra(StringTriple.decode(""));
        delayedStart = intent.getBooleanExtra(DecodedStrings.decode(""), false);
        overlayCheckEnabled = intent.getBooleanExtra(Logger.decode(""), false);
        // The scan option defaults to 1, while the other integer options default to 0.
        scanOption = intent.getIntExtra(StringTriple.decode(""), 1);
        rootCheckEnabled = intent.getBooleanExtra(DecodedStrings.decode(""), false);
        exitOnDetect = intent.getBooleanExtra(Logger.decode(""), false);
        warnOnDetect = intent.getBooleanExtra(StringTriple.decode(""), false);
        notifyOnDetect = intent.getBooleanExtra(DecodedStrings.decode(""), false);
        showCheckingMessage = intent.getBooleanExtra(Logger.decode(""), false);
        suCheckFlags = intent.getIntExtra(StringTriple.decode(""), 0);
        rootingDelayExit = intent.getIntExtra(DecodedStrings.decode(""), 0);
        rootCheckOption = intent.getBooleanExtra(Logger.decode(""), false);
        rootExceptionEnabled = intent.getBooleanExtra(StringTriple.decode(""), false);
        rootExceptionInfo = intent.getStringExtra(DecodedStrings.decode(""));
        startScan = intent.getBooleanExtra(Logger.decode(""), false);
        silentMode = intent.getBooleanExtra(StringTriple.decode(""), false);
        customScan = intent.getBooleanExtra(DecodedStrings.decode(""), false);
        pauseSupported = intent.getBooleanExtra(Logger.decode(""), false);
        scanTargets = intent.getStringArrayExtra(StringTriple.decode(""));
        resultKey = intent.getStringExtra(DecodedStrings.decode(""));

        resultStore = PackageDatabase.getInstance(getApplicationContext(), StringTriple.decode(""), null, 1);
        verifier = new AppIron(getApplicationContext());
        // Using the main looper means dispatch, which shows dialogs and finishes the activity,
        // runs on the UI thread whichever thread posts the code.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                dispatch(message.what);
            }
        };
        // The thread starts last, after every option and the handler are set.
        new ScanThread(this).start();
    }

    /** Gets the engine ready before the scan. */
    public static void prepareScan(ScanActivity activity) throws Exception {
        DatabaseManager.initialize(activity.getApplicationContext());
    }

    /** Turns the scan's message codes into the stop dialog or into the result the activity ends with; the rest are ToastUtils' messages. */
    public void dispatch(int what) {
        // Codes that arrive after finish() are ignored, so they cannot open a dialog or change the
        // result that is already set.
        if (isFinishing())
            return;
        switch (what) {
            case 2:
                // restartPending is set while the stop dialog is open. The dialog's two button
                // listeners decide whether to stop or go on.
                restartPending = true;
                dialog = new AlertDialog.Builder(this)
                        .setMessage(Logger.decode(""))
                        .setPositiveButton(DecodedStrings.decode(""), new ScanStopListener(this))
                        .setNegativeButton(StringTriple.decode(""), new ScanRestartListener(this))
                        .create();
                dialog.show();
                return;
            case 16:
                end(Constants.SCAN_STOP);
                return;
            case 92:
                end(Constants.V_DB_FAIL);
                return;
            // Codes 93 and 200 both end with CK_REMOTE.
            case 93:
            case 200:
                end(Constants.CK_REMOTE);
                return;
            // Codes 94 and 98 both end with RT_EXIT_APP.
            case 94:
            case 98:
                end(Constants.RT_EXIT_APP);
                return;
            case 95:
                end(Constants.RT_YES);
                return;
            case 96:
                end(Constants.RT_YES_OR_NO);
                return;
            case 97:
                // With detectedCount 3 the result is EXIST_VIRUS_CASE1. With detectedCount 0 it is
                // EMPTY_VIRUS.
                end(detectedCount > 0 ? Constants.EXIST_VIRUS_CASE1 : Constants.EMPTY_VIRUS);
                return;
            default:
                // Any code not listed, including 0, is handed to ToastUtils together with this
                // activity.
                ToastUtils.showMessage(this, what);
        }
    }

    private void end(int resultCode) {
        // rootCheckState is set to 2 before finish(). onDestroy sets the same value again.
        rootCheckState = 2;
        setResult(resultCode);
        finish();
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
        // The scanner's flag is set only when pausing is supported. onResume clears only the
        // activity's paused field.
        if (pauseSupported && scanner != null)
            scanner.paused = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        paused = false;
    }

    @Override
    public void onDestroy() {
        // Only a scanner that exists and is running is stopped.
        if (scanner != null && scanner.isRunning())
            scanner.stopScan();
        rootCheckState = 2;
        super.onDestroy();
    }
}
