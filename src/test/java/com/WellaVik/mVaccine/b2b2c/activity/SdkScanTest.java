/*
 * Robolectric tests for the scan screen: starting it with an options intent, steering it with
 * message codes, and running a custom scan over two package names, each checked by the result code
 * the screen finishes with. The static helpers poll because the scans run on background threads.
 * await idles the main looper between checks, so posted results get handled. scanScreen only
 * sleeps, so message 92 stays queued and can be removed before a test dispatches its own code.
 * SdkServicesTest reuses await.
 */
package com.WellaVik.mVaccine.b2b2c.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import app.scan.task.ScanActivityListener;

import com.barun.appiron.android.AppIron;
import com.solrelia.smartmedic.core.Constants;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SdkScanTest {

    /** Runs the main looper until the condition holds (the scans run on their own threads). */
    public static void await(BooleanSupplier done) throws InterruptedException {
        // The wait is bounded at 1500 rounds of 20 ms, about 30 seconds, and stops early once the
        // condition holds; each round first idles the main looper so work posted by the scan
        // thread runs.
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // A last idle handles anything posted after the final check, and the assertion fails the
        // test if time ran out.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }

    /** A scan screen whose ScanThread has run to its end (engine files invalid: message 92, held back here). */
    static ScanActivity scanScreen() throws InterruptedException {
        ScanActivity activity = Robolectric.buildActivity(ScanActivity.class).create().get();
        // Both must hold: 92 queued on the screen's handler and the static scan lock released.
        BooleanSupplier ended = () -> activity.handler.hasMessages(92) && !ScanActivity.scanLock.isLocked();
        // This loop never idles the looper, so the queued 92 is not handled while waiting.
        for (int i = 0; i < 1500 && !ended.getAsBoolean(); i++)
            Thread.sleep(20);
        assertTrue(ended.getAsBoolean());
        // With 92 gone, the screen stays open for the test to dispatch its own code.
        activity.handler.removeMessages(92);
        return activity;
    }

    @Test
    public void scanRunsTheVerifierThenEndsAtTheInvalidEngineFiles() throws Exception {
        // the hidden extra keys are all "": one flag turns every option on
        Intent options = new Intent().putExtra("", true);
        // create() alone starts the scan; the screen then finishes by itself.
        ScanActivity activity = Robolectric.buildActivity(ScanActivity.class, options).create().get();
        await(activity::isFinishing);
        // V_DB_FAIL is the code the engine-file failure finishes with.
        assertEquals(Constants.V_DB_FAIL, shadowOf(activity).getResultCode());
        // the verifier checked this (not debuggable) app while no debugger was attached
        assertTrue(activity.verifier.isFirstValid() && activity.verifier.isSecondValid() && AppIron.lastVerifyPassed());
        assertFalse(activity.integrityFailed);
        // delayed start showed its message (type 12: a hidden, empty text) and the scanner was made
        assertEquals("", ShadowToast.getTextOfLatestToast());
        assertNotNull(activity.scanner);
        // scanLock is static, so it must be free again or a later scanScreen would never see its
        // ended state.
        assertFalse(ScanActivity.scanLock.isLocked());
    }

    @Test
    public void messageCodesOpenTheStopDialogOrFinishWithTheirResultCode() throws Exception {
        // Code 2 shows the stop dialog and sets restartPending.
        ScanActivity stopped = scanScreen();
        stopped.dispatch(2);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing() && stopped.restartPending);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();   // ScanRestartListener
        // Idling lets the click's handling run before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(stopped.restartPending || dialog.isShowing());
        // A second stop dialog, confirmed this time with the positive button, ends in SCAN_STOP.
        stopped.dispatch(2);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(stopped::isFinishing);
        assertTrue(stopped.stopRequested);                                  // ScanStopListener sent 16
        assertEquals(Constants.SCAN_STOP, shadowOf(stopped).getResultCode());

        // Each pair is a dispatched code and the result code the screen must finish with; 97 with
        // no detections gives EMPTY_VIRUS.
        int[][] codes = {{93, Constants.CK_REMOTE}, {94, Constants.RT_EXIT_APP}, {95, Constants.RT_YES},
                {96, Constants.RT_YES_OR_NO}, {98, Constants.RT_EXIT_APP}, {200, Constants.CK_REMOTE}, {97, Constants.EMPTY_VIRUS}};
        for (int[] code : codes) {
            // A fresh screen per code, since each code finishes its screen.
            ScanActivity activity = scanScreen();
            activity.dispatch(code[0]);
            assertTrue(activity.isFinishing());
            assertEquals(code[1], shadowOf(activity).getResultCode());
            // Every one of these codes also leaves rootCheckState at 2.
            assertEquals(2, activity.rootCheckState);
        }
        ScanActivity found = scanScreen();
        // With one detection counted, the same code 97 gives EXIST_VIRUS_CASE1 instead.
        found.detectedCount = 1;
        found.dispatch(97);
        assertEquals(Constants.EXIST_VIRUS_CASE1, shadowOf(found).getResultCode());
    }

    @Test
    public void customScanReportsEachTargetToScanActivityListenerAndFinishesWithItsResult() throws Exception {
        ScanActivity activity = scanScreen();
        assertTrue(activity.scanner.listener instanceof ScanActivityListener);
        // without the native engine each file check finds nothing
        activity.scanner.setTargets(new String[]{"com.example.one", "com.example.two"});
        // Two targets, so scanTotal and scannedCount both reach 2 while detectedCount stays 0.
        activity.scanner.startCustomScan();
        await(activity::isFinishing);
        assertEquals(Constants.EMPTY_VIRUS, shadowOf(activity).getResultCode());
        assertEquals(2, activity.scanTotal);
        assertEquals(2, activity.scannedCount);
        assertEquals(0, activity.detectedCount);
        // The screen can finish before the scanner stops, so this waits again before reading
        // currentPackage, which then holds the last target.
        await(() -> !activity.scanner.isRunning());
        assertEquals("com.example.two", activity.currentPackage);
        activity.scanner.listener.onItemScanned("com.example.three", null);       // no result string: nothing counted
        // a finding is counted, then kept in the result store, whose hidden (empty) SQL stops it
        assertThrows(StringIndexOutOfBoundsException.class, () -> activity.scanner.listener.onItemScanned("com.example.bad", "found"));
        // The count is raised before the store throws, so it reads 1 after the exception.
        assertEquals(1, activity.detectedCount);
    }
}
