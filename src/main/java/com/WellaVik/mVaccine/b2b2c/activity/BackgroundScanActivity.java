/*
 * Runs a scan with no progress screen and reports each outcome as a message code. onCreate reads
 * the options from the intent, may start a banner download, and runs scan() on a new thread.
 * scan() checks the engine files and the device's rooting state, and waits for the user's answer
 * to a rooting dialog if there is one. It then starts the scanner with this activity as its
 * listener. The listener callbacks gather what the scan found in resultData and the
 * PackageDatabase. At the end, code 97 is posted. dispatch builds a non-cancelable dialog for each
 * code, and the listeners of its buttons carry the next step.
 */
package com.WellaVik.mVaccine.b2b2c.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.widget.ImageView;

import app.integrity.ScanListener;
import app.logging.Logger;
import app.messages.BannerDownloadTask;
import app.messages.CommonUtil;
import app.messages.PackageDatabase;
import app.messages.StringTriple;
import app.scan.task.BackgroundCancelListener;
import app.scan.task.BackgroundDoneListener;
import app.scan.task.BackgroundExitListener;
import app.scan.task.BackgroundFinishListener;
import app.scan.task.BackgroundHandler;
import app.scan.task.BackgroundSkipListener;
import app.scan.task.FinishDialogListener;
import app.scan.task.OpenResultLogListener;
import app.scan.task.ResultExitListener;
import app.scan.task.RootingYesListener;
import app.scan.task.RootingYesOrNoListener;
import app.strings.DecodedStrings;

import com.solrelia.smartmedic.core.SmartMedicScannerImpl;
import com.solrelia.smartmedic.core.Util;

import java.util.ArrayList;
import java.util.HashMap;

/** Scans without a progress screen; the outcome is shown in dialogs whose listeners set the result. */
public final class BackgroundScanActivity extends Activity implements ScanListener {
    /**
     * This field is static, so every instance shares it. onCreate resets it to 0, and scan() gives
     * up after a rooting dialog when it reads 2.
     */
    public static int exitMode;

    public BackgroundHandler handler;
    public SmartMedicScannerImpl scanner;
    /**
     * These flags are volatile because the scan thread polls closing and userResponded while other
     * threads set them. onDestroy is where closing is set.
     */
    public volatile boolean closing, skipRequested, userResponded;
    public boolean exitOnDetect, warnOnDetect, rootCheckOption, resultFlag;
    public int runningMode, resultMode, resultCount;
    public String resultTitle;
    /**
     * Holds one map per found item, added by onItemScanned. onScanStarted replaces the list with
     * an empty one.
     */
    public ArrayList<HashMap<String, String>> resultData = new ArrayList<HashMap<String, String>>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The reset is needed because the static field would otherwise keep the value left by an
        // earlier instance.
        exitMode = 0;
        exitOnDetect = getIntent().getBooleanExtra(Logger.decode(""), false);
        warnOnDetect = getIntent().getBooleanExtra(StringTriple.decode(""), false);
        rootCheckOption = getIntent().getBooleanExtra(DecodedStrings.decode(""), false);
        runningMode = getIntent().getIntExtra(StringTriple.decode(""), 0);
        // resultMode starts out equal to runningMode.
        resultMode = runningMode;
        resultTitle = getIntent().getStringExtra(Logger.decode(""));
        handler = new BackgroundHandler(this);
        String[] banners = getIntent().getStringArrayExtra(DecodedStrings.decode(""));
        // The banner download starts only when the intent carries a banner array. Its result
        // arrives in onBannersDownloaded.
        if (banners != null)
            new BannerDownloadTask(this, DecodedStrings.decode(""), this).execute(banners);
        // scan() blocks in its 500 ms polling loop and in the engine calls, so it runs off the
        // main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                scan();
            }
        }).start();
    }

    public void scan() {
        Context context = getApplicationContext();
        // If the file check fails, code 92 is posted and the method returns before the rooting
        // check or any scanner is created.
        if (!Util.ensureFilesValid(context, true)) {
            handler.sendEmptyMessage(92);
            return;
        }
        String[] current = new String[2];
        // The check returns a numeric string. Any value above 0 counts as a rooting finding and
        // leads to a dialog.
        int rooting = Integer.parseInt(CommonUtil.checkRooting(context, rootCheckOption, current, runningMode));
        if (rooting > 0) {
            // Rooting result 4 always posts 93. Any other positive result posts 98 if exitOnDetect
            // is set, else 96 if warnOnDetect is set, else 95. For example, result 2 with only
            // warnOnDetect set gives 96.
            handler.sendEmptyMessage(rooting == 4 ? 93 : exitOnDetect ? 98 : warnOnDetect ? 96 : 95);
            // The loop polls every 500 ms with no timeout until userResponded or closing becomes
            // true.
            while (!userResponded && !closing) {
                try {
                    Thread.sleep(500L);
                } catch (InterruptedException e) {
                    // An interrupt ends scan() without creating a scanner.
                    return;
                }
            }
            // When exitMode is 2 or the activity is closing, no scan starts.
            if (closing || exitMode == 2)
                return;
        }
        // The scanner field is assigned on the scan thread and read by onDestroy, so it stays null
        // until the checks have passed.
        scanner = new SmartMedicScannerImpl(context);
        scanner.setListener(this);
        scanner.setScanOption(1);
        scanner.startScan();
    }

    /** Shows the dialog that belongs to the message code. */
    public static void dispatch(BackgroundScanActivity activity, Message message) {
        // A finishing activity cannot show a dialog, so no dialog is built for it.
        if (activity.isFinishing())
            return;
        // Because the dialog cannot be cancelled, only its buttons close it.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setCancelable(false)
                .setTitle(activity.resultTitle).setMessage(Logger.decode(""));
        switch (message.what) {
            case 92:
                builder.setPositiveButton(DecodedStrings.decode(""), new BackgroundCancelListener(activity));
                break;
            case 93:
                builder.setPositiveButton(DecodedStrings.decode(""), new BackgroundExitListener(activity));
                break;
            case 95:
                builder.setPositiveButton(DecodedStrings.decode(""), new RootingYesListener(activity));
                break;
            case 96:
                builder.setPositiveButton(DecodedStrings.decode(""), new RootingYesOrNoListener(activity))
                        .setNegativeButton(StringTriple.decode(""), new ResultExitListener(activity));
                break;
            case 98:
                builder.setPositiveButton(DecodedStrings.decode(""), new BackgroundFinishListener(activity));
                break;
            case 97:
                // Code 97 with at least one finding adds a neutral button that opens the result
                // log. With no findings, there is a single done button.
                if (activity.resultCount > 0) {
                    builder.setPositiveButton(DecodedStrings.decode(""), new FinishDialogListener(activity))
                            .setNeutralButton(StringTriple.decode(""), new OpenResultLogListener(activity));
                } else {
                    builder.setPositiveButton(DecodedStrings.decode(""), new BackgroundDoneListener(activity));
                }
                break;
            // Unknown codes return before show(), so they display nothing.
            default:
                return;
        }
        builder.show();
    }

    /** Shows the first banner that arrived; its button skips it. */
    public void onBannersDownloaded(String key, ArrayList<Bitmap> bitmaps) {
        // Only the first non-null bitmap is shown. The method returns right after its dialog.
        for (Bitmap bitmap : bitmaps) {
            if (bitmap != null && !isFinishing()) {
                ImageView banner = new ImageView(this);
                banner.setImageBitmap(bitmap);
                new AlertDialog.Builder(this).setView(banner)
                        .setPositiveButton(Logger.decode(""), new BackgroundSkipListener(this)).show();
                return;
            }
        }
    }

    @Override
    public void onScanStarted(String name, int total) {
        // Resetting here keeps a restarted scan from adding to the previous run's count and list.
        resultCount = 0;
        resultData = new ArrayList<HashMap<String, String>>();
    }

    @Override
    public void onItemScanned(String path, String result) {
        // A null path, or an empty or null result, means nothing was found for that item, so it is
        // skipped.
        if (path == null || result == null || result.length() == 0)
            return;
        HashMap<String, String> found = new HashMap<String, String>();
        found.put(StringTriple.decode(""), path);
        found.put(Logger.decode(""), result);
        resultData.add(found);
        resultCount++;
        // A path already stored is not inserted again. resultData and resultCount still count
        // every finding of this run.
        PackageDatabase database = PackageDatabase.getInstance(getApplicationContext(), StringTriple.decode(""), null, 1);
        if (!database.hasPackage(path))
            database.insertEntry("", path, result, Logger.decode(""));
    }

    @Override
    public void onItemScored(String path, float score) {
    }

    @Override
    public void onScanComplete(String name) {
        // The scanner is marked finished first. Code 97 is not posted once the activity is
        // closing, so no result dialog follows onDestroy.
        scanner.markFinished();
        if (!closing)
            handler.sendEmptyMessage(97);
    }

    @Override
    public void onStateChanged(boolean changed) {
    }

    @Override
    public void onDestroy() {
        // closing is set before the scanner is stopped. This ends scan()'s wait loop and stops
        // onScanComplete from posting 97.
        closing = true;
        if (scanner != null && scanner.isRunning())
            scanner.stopScan();
        super.onDestroy();
    }
}
