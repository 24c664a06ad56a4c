/*
 * Drives LoadingActivity under Robolectric against a local HTTP server that reports a chosen
 * latest version, then checks which way the start goes. startAgainst starts that server on the
 * port of the DEFAULT_DOMAIN setting, builds the activity, and polls the main looper through await
 * until either a next activity or an alert dialog appears. It then stops the server. The tests
 * read the recorded outcome afterwards: one answer leads to WebViewActivity, while another
 * version, or no server at all, leaves a dialog and no next screen.
 */
package com.melvirio.ctc.views.loading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import com.google.firebase.messaging.FirebaseMessaging;
import com.melvirio.ctc.GlobalApplication;
import com.melvirio.ctc.R;
import com.melvirio.ctc.server.AppServer;
import com.melvirio.ctc.views.web.WebViewActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.function.Supplier;

/** The start: push token, version check against the app server stand-in on the setting's port. */
@RunWith(RobolectricTestRunner.class)
public class LoadingActivityTest {

    private static int settingPort() {
        // The port comes from the configured domain url, so the server listens where the activity
        // sends its request.
        return Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.DEFAULT_DOMAIN)).getPort();
    }

    /** Runs the main looper until the answer posted from Retrofit's thread arrives. */
    private static <T> T await(Supplier<T> found) throws InterruptedException {
        // Polls at most 500 times with a 20 ms pause, about ten seconds in all, and then returns
        // null instead of failing, so the callers' assertions decide.
        for (int i = 0; i < 500; i++) {
            // Idling runs the tasks posted to the main looper, which is how a result delivered on
            // the main thread becomes visible to the supplier.
            shadowOf(Looper.getMainLooper()).idle();
            T value = found.get();
            if (value != null) {
                return value;
            }
            Thread.sleep(20);
        }
        return null;
    }

    private static LoadingActivity startAgainst(String latestVersion) throws Exception {
        // A null version starts no server, so the request meets a closed port and the failure path
        // runs.
        HttpServer server = latestVersion == null ? null : AppServer.start(settingPort(), latestVersion);
        try {
            LoadingActivity activity = Robolectric.buildActivity(LoadingActivity.class).setup().get();
            // The supplier is non-null for either outcome: the activity when a next screen was
            // started, otherwise the latest dialog. The returned value is not used, because the
            // callers inspect the state themselves.
            await(() -> shadowOf(activity).peekNextStartedActivity() != null ? activity
                    : ShadowAlertDialog.getLatestAlertDialog());
            return activity;
        } finally {
            // Stopping in finally frees the port even when setup throws, so the next startAgainst
            // can bind it again.
            if (server != null) {
                server.stop(0);
            }
        }
    }

    @Test
    public void upToDateAppStoresTokenAndOpensWebScreen() throws Exception {
        LoadingActivity activity = startAgainst("1.0.0");

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
        // isFinishing shows that the loading screen ends itself after starting the next one.
        assertTrue(activity.isFinishing());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // the push token was stored before the check
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(),
                ((GlobalApplication) activity.getApplication()).pushToken);
    }

    @Test
    public void outdatedAppOrFailedCallShowsTheMessageAndStays() throws Exception {
        // 1.0.0 passed the check in the other test, so reporting 1.0.1 takes the dialog path, and
        // the message must name that version.
        LoadingActivity activity = startAgainst("1.0.1");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("1.0.1"));
        // DialogShowListener tints the OK button with index1; its label is a hidden (empty)
        // string, so the dialog leaves the button out and the exit can't be reached
        Button ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(activity.getColor(R.color.index1), ok.getTextColors().getDefaultColor());
        assertEquals(View.GONE, ok.getVisibility());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());

        // no server: the failure's message is shown the same way
        ShadowAlertDialog.reset();
        activity = startAgainst(null);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        // Only checks that the message text contains the setting's port number, as the sign that
        // the failure's detail is what is shown.
        assertTrue(shadowOf(dialog).getMessage().toString().contains(String.valueOf(settingPort())));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
