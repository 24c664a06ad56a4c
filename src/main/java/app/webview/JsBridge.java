/*
 * Object exposed to page JavaScript; toNative is called off the UI thread, so it posts a
 * NativeCallTask carrying the activity, web view and raw string to the UI thread.
 */
package app.webview;

import android.app.Activity;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import app.bridge.NativeCallTask;

public class JsBridge {
    public final Activity activity;
    public final WebView webView;

    public JsBridge(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    @JavascriptInterface
    public void toNative(final String paramIn) {
        activity.runOnUiThread(new NativeCallTask(activity, webView, paramIn));
    }
}
