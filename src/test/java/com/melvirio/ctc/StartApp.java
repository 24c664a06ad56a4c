/*
 * Walks through the app's screens and prints them, asserting nothing. It starts a local HTTP
 * server on the port of the DEFAULT_DOMAIN string, launches the manifest's launcher activity, and
 * follows each activity a screen starts, printing every screen's visible texts and any showing
 * dialog. The walk ends when a screen starts no activity before its wait ends. The server is
 * stopped in finally, even if a screen throws. The latest system property, default 1.0.0, is
 * passed to the server.
 */
package com.melvirio.ctc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.melvirio.ctc.server.AppServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The README's start example (not part of the test suite): starts the app server stand-in on the
 * port of DEFAULT_DOMAIN, launches the launcher activity named in the manifest under Robolectric,
 * runs the looper and prints each screen it reaches with its texts.
 * Run: mvn -B test -Dtest=StartApp [-Dlatest=1.0.1]
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Uri.getPort returns -1 when the string has no explicit port.
        int port = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.DEFAULT_DOMAIN)).getPort();
        HttpServer server = AppServer.start(port, System.getProperty("latest", "1.0.0"));
        try {
            Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            // get(0) throws if the manifest declares no launcher activity.
            ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0).get(0);
            Class<? extends Activity> type = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
            while (type != null) {
                // Only the first screen gets the launcher intent; each later screen gets the
                // intent its predecessor started.
                Activity activity = Robolectric.buildActivity(type, intent).setup().get();
                // Cleared so the wait below can tell whether this screen started another.
                intent = null;
                // Up to 250 rounds of 20 ms, about 5 seconds, stopping early once the screen
                // starts an activity or a dialog exists.
                for (int i = 0; i < 250 && intent == null && ShadowDialog.getLatestDialog() == null; i++) {
                    shadowOf(Looper.getMainLooper()).idle();
                    intent = shadowOf(activity).getNextStartedActivity();
                    Thread.sleep(20);
                }
                System.out.println("Screen: " + activity.getClass().getName());
                print(activity.getWindow().getDecorView(), "  ");
                Dialog dialog = ShadowDialog.getLatestDialog();
                if (dialog != null && dialog.isShowing()) {
                    System.out.println("Dialog:");
                    print(dialog.getWindow().getDecorView(), "  ");
                }
                // The next class comes from the started intent's component; no intent ends the
                // loop.
                type = intent == null ? null : Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            }
        } finally {
            server.stop(0);
        }
    }

    /**
     * Prints depth-first, one line per non-empty text and one per web view with the last URL it
     * loaded; the indent is passed on unchanged, so every line shares it.
     */
    private static void print(View view, String indent) {
        // A view that is not visible is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // A TextView with empty text prints nothing, since it is neither a WebView nor a
        // ViewGroup.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        } else if (view instanceof WebView) {
            System.out.println(indent + "web page: " + shadowOf((WebView) view).getLastLoadedUrl());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
