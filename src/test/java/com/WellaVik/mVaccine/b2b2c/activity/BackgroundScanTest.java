/*
 * Drives BackgroundScanActivity's dialogs under Robolectric: a real background scan that ends at a
 * dialog, each message code's dialog and the result its positive button sets, the negative and
 * neutral buttons, and BannerDownloadTask fetching images from a local HttpServer. dialogFor
 * builds an activity without creating it and dispatches a message code straight to it. click
 * presses a button of the latest AlertDialog and idles the main looper so that its listener runs.
 * exitMode is static and is read after the cases that change it, so the order of those cases
 * matters.
 */
package com.WellaVik.mVaccine.b2b2c.activity;

import static com.WellaVik.mVaccine.b2b2c.activity.SdkScanTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.Message;

import app.messages.BannerDownloadTask;

import com.solrelia.smartmedic.core.Constants;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class BackgroundScanTest {

    static void click(int button) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static BackgroundScanActivity dialogFor(int code) {
        // The activity is built but not taken through create, so only the dispatched message's
        // dialog appears, without the scan that create starts in the first test.
        BackgroundScanActivity activity = Robolectric.buildActivity(BackgroundScanActivity.class).get();
        BackgroundScanActivity.dispatch(activity, Message.obtain(null, code));
        return activity;
    }

    @Test
    public void backgroundScanEndsInTheEngineFilesDialogWhoseButtonCancels() throws Exception {
        BackgroundScanActivity activity = Robolectric.buildActivity(BackgroundScanActivity.class).create().get();
        // BackgroundHandler hands message 92 to the activity: the dialog of BackgroundCancelListener
        await(() -> ShadowAlertDialog.getLatestDialog() != null);
        assertEquals(0, BackgroundScanActivity.exitMode);
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing() && activity.closing);
        assertEquals(Constants.V_DB_FAIL, shadowOf(activity).getResultCode());
    }

    @Test
    public void dialogsSetTheResultTheirListenersStandFor() {
        // Each row is a message code, the expected result code, and 1 if the positive button
        // finishes the activity.
        int[][] cases = {{93, Constants.CK_REMOTE, 1}, {98, Constants.RT_EXIT_APP, 1}, {95, Constants.RT_YES, 0},
                {96, Constants.RT_YES_OR_NO, 0}, {97, Constants.RT_EXIT_APP, 1}};
        for (int[] c : cases) {
            BackgroundScanActivity activity = dialogFor(c[0]);
            click(DialogInterface.BUTTON_POSITIVE);
            assertEquals(c[1], shadowOf(activity).getResultCode());
            assertEquals(c[2] == 1, activity.isFinishing());
        }
        assertEquals(1, BackgroundScanActivity.exitMode);                // rooted, go on (95, 96)
        // A fresh 96 dialog answered with its negative button finishes the activity, sets
        // userResponded and moves exitMode from 1 to 2.
        BackgroundScanActivity exit = dialogFor(96);
        click(DialogInterface.BUTTON_NEGATIVE);                          // ResultExitListener
        assertTrue(exit.isFinishing() && exit.userResponded);
        assertEquals(2, BackgroundScanActivity.exitMode);

        // something found: OK finishes (FinishDialogListener), the neutral button opens the result log
        BackgroundScanActivity found = Robolectric.buildActivity(BackgroundScanActivity.class).get();
        // A non-zero resultCount makes message 97 show the dialog for something found, which has
        // the neutral button; the 97 row above ran with the count at 0.
        found.resultCount = 1;
        BackgroundScanActivity.dispatch(found, Message.obtain(null, 97));
        click(DialogInterface.BUTTON_NEUTRAL);
        ShadowActivity.IntentForResult started = shadowOf(found).getNextStartedActivityForResult();
        Intent log = started.intent;
        assertEquals(ResultLogActivity.class.getName(), log.getComponent().getClassName());
        // The log is started for a result, with request code 777.
        assertEquals(777, started.requestCode);
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(found.isFinishing() && found.userResponded);
        assertEquals(Constants.RT_EXIT_APP, shadowOf(found).getResultCode());

        // ResultLogActivity reads the entries from the PackageDatabase, whose hidden (empty) SQL stops it
        assertThrows(StringIndexOutOfBoundsException.class, () -> Robolectric.buildActivity(ResultLogActivity.class, log).create());
        // database is static and is assigned before the failing query, so it stays set after the
        // exception.
        assertNotNull(ResultLogActivity.database);
    }

    @Test
    public void bannerDownloadTaskFetchesTheBannersAndTheActivityShowsTheFirst() throws Exception {
        // A 4x2 red PNG, encoded once, is what the server returns for top.png; its width of 4
        // later shows that the decoded image is this one.
        Bitmap red = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888);
        red.eraseColor(0xffff0000);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        red.compress(Bitmap.CompressFormat.PNG, 100, png);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Only /AD/top.png exists; any other path, such as /AD/gone.png, gets a 404 with no
            // body.
            boolean known = exchange.getRequestURI().getPath().equals("/AD/top.png");
            exchange.sendResponseHeaders(known ? 200 : 404, known ? png.size() : -1);
            if (known)
                exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
        try {
            BackgroundScanActivity activity = Robolectric.buildActivity(BackgroundScanActivity.class).get();
            BannerDownloadTask task = new BannerDownloadTask(activity, "key", activity);
            // baseUrl is pointed at the loopback server, and the names given to execute are
            // requested under it, as the /AD/ paths show.
            task.baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/AD/";
            task.execute("top.png", "gone.png");
            await(() -> ShadowAlertDialog.getLatestDialog() != null);
            // result ends at 404, the response for gone.png, while top.png was still decoded and
            // saved in the cache dir and gone.png was not saved.
            assertEquals(404, task.result);
            assertEquals(4, task.bm.getWidth());
            assertTrue(new File(activity.getCacheDir(), "top.png").exists());
            assertFalse(new File(activity.getCacheDir(), "gone.png").exists());
            click(DialogInterface.BUTTON_POSITIVE);                      // BackgroundSkipListener
            assertTrue(activity.skipRequested);
        } finally {
            server.stop(0);
        }
    }
}
