/*
 * AsyncTask that does the scanning page's work on a background thread and hands each UI step to
 * the activity as a DialogTask with a numeric code. doInBackground checks the engine files, opens
 * the package database and runs the rooting check. When rooting is reported, it shows a dialog and
 * polls status until that status changes, then starts the scanner and polls until it stops. A
 * non-null result makes onPostExecute set it as the activity result and finish.
 */
package app.scan.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

import app.logging.core.debug.Logger;
import app.messages.CommonUtil;
import app.messages.DecoderThread;
import app.messages.PackageDatabase;
import app.messages.StringTriple;

import com.solrelia.smartmedic.core.Constants;
import com.solrelia.smartmedic.core.SmartMedicScannerImpl;
import com.solrelia.smartmedic.core.Util;

import lib.text.codec.DecodedStrings;

/** Runs the scan of the scanning page: engine files, rooting check, then the scan that ScanListener follows. */
public final class DialogController extends AsyncTask<Void, Integer, Integer> {
    public final ScanFragment fragment;
    public final Context context;
    public ProgressDialog progressDialog;
    public AlertDialog dialog, alertDialog, infoDialog;
    public ImageView iconView;
    public View animationView;
    public SmartMedicScannerImpl scanner;
    public PackageDatabase database;
    /**
     * Polled by the background loop in doInBackground, so it is volatile to let that loop see
     * writes from another thread; 0 keeps waiting and only 1 lets the scan go on.
     */
    public volatile int status;
    public volatile boolean running;
    public int total, progress, processed, matches;

    public DialogController(ScanFragment fragment) {
        this.fragment = fragment;
        // The application context outlives the fragment's activity, so the background work holds
        // no activity through this field.
        this.context = fragment.getActivity().getApplicationContext();
    }

    public static DialogInterface.OnClickListener createListener(DialogController controller, int action) {
        return new ScanDialogListener(controller, action);
    }

    public static AlertDialog createDialog(DialogController controller, Activity activity, String title, String message,
                                           DialogInterface.OnClickListener positive, DialogInterface.OnClickListener negative) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setCancelable(false)
                .setTitle(title).setMessage(message).setPositiveButton(DecoderThread.decode(""), positive);
        if (negative != null)
            builder.setNegativeButton(StringTriple.decode(""), negative);
        return builder.create();
    }

    public static void reportProgress(DialogController controller, Integer[] values) {
        controller.publishProgress(values);
    }

    @Override
    public Integer doInBackground(Void... none) {
        Activity activity = fragment.getActivity();
        Intent intent = activity.getIntent();
        // A failed file check ends the task with V_DB_FAIL, which onPostExecute sets as the
        // activity result before finishing.
        if (!Util.ensureFilesValid(context, true))
            return Constants.V_DB_FAIL;
        database = PackageDatabase.getInstance(context, StringTriple.decode(""), null, 1);
        activity.runOnUiThread(new DialogTask(this, 800, null));
        String[] current = new String[2];
        // The check returns its verdict as a string parsed to an int, and a value above 0 counts
        // as rooted; parseInt throws on non-numeric text. The check may fill the two-slot array,
        // and its first slot is passed to one dialog variant.
        int rooting = Integer.parseInt(CommonUtil.checkRooting(context, false, current, intent.getIntExtra(DecodedStrings.decodeType(""), 0)));
        activity.runOnUiThread(new DialogTask(this, 801, null));
        if (rooting > 0) {
            // Two boolean extras of the launching intent are tested in order and pick which dialog
            // code goes to DialogTask; the last code is the fallback when neither is set.
            if (intent.getBooleanExtra(DecodedStrings.decodeType(""), false))
                activity.runOnUiThread(new DialogTask(this, 939498, current[0]));
            else if (intent.getBooleanExtra(DecodedStrings.decodeAction(""), false))
                activity.runOnUiThread(new DialogTask(this, 961, null));
            else
                activity.runOnUiThread(new DialogTask(this, 95, null));
            // The loop also ends when the task is cancelled or the activity is finishing, and in
            // those cases status can still be 0.
            while (status == 0 && !isCancelled() && !activity.isFinishing()) {
                try {
                    Thread.sleep(500L);
                } catch (InterruptedException e) {
                    // An interrupt, as from cancel(true), ends the task with null instead of
                    // scanning.
                    return null;
                }
            }
            // Any outcome other than 1, including a status still at 0 after cancellation, returns
            // null, so onPostExecute leaves the activity open.
            if (status != 1)
                return null;
        }
        Logger.log(fragment.tag, DecodedStrings.decodeMarker(""));
        activity.runOnUiThread(new DialogTask(this, 9002, null));
        scanner = new SmartMedicScannerImpl(context);
        scanner.setListener(new ScanListener(this));
        scanner.setScanOption(1);
        scanner.startScan();
        // Polls isRunning every 500 ms, so the task does not finish while the scanner reports
        // running, unless it is cancelled or interrupted.
        while (scanner.isRunning() && !isCancelled()) {
            try {
                Thread.sleep(500L);
            } catch (InterruptedException e) {
                break;
            }
        }
        // Posted however the loop ended: the scanner stopping, cancellation or an interrupt.
        activity.runOnUiThread(new DialogTask(this, 9001, null));
        return null;
    }

    @Override
    public void onProgressUpdate(Integer... values) {
        if (progressDialog != null)
            progressDialog.setProgress(values[0]);
    }

    @Override
    public void onPostExecute(Integer resultCode) {
        Activity activity = fragment.getActivity();
        // A null result, the normal end after a scan, keeps the activity open; a null activity,
        // meaning the fragment is detached, also skips finishing.
        if (resultCode != null && activity != null) {
            activity.setResult(resultCode);
            activity.finish();
        }
    }
}
