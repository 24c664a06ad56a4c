/*
 * WebViewClient that logs page loads, hides the loading panel and persists cookies when a page
 * finishes, and hands certain URL schemes to other apps through intents instead of loading them in
 * the view.
 */
package app.webview;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.melvirio.ctc.R;

import app.web.log.AppLogger;

public class NavigationWebViewClient extends WebViewClient {
    public final Activity activity;

    public NavigationWebViewClient(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        AppLogger.LoggerHolder.instance.debug(NavigationWebViewClient.class, "ON PAGE FINISHED URL: " + url);
        super.onPageFinished(view, url);

        // The panel lookup runs only when the activity's runtime class name equals this exact
        // string, so other hosts without that view never reach findViewById.
        if (activity.getClass().getName().equals("com.melvirio.ctc.views.web.WebViewActivity")) {
            RelativeLayout loadingPanel = activity.findViewById(R.id.main_webview_loading);
            loadingPanel.setVisibility(View.INVISIBLE);
            // GONE also releases the panel's layout space, which INVISIBLE alone keeps.
            loadingPanel.setVisibility(View.GONE);
        }

        // flush writes in-memory cookies to persistent storage so they outlive the process.
        CookieManager.getInstance().flush();
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap icon) {
        AppLogger.LoggerHolder.instance.debug(NavigationWebViewClient.class, "ON PAGE STARTED URL: " + url);
        super.onPageStarted(view, url, icon);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        AppLogger.LoggerHolder.instance.debug(NavigationWebViewClient.class, "SHOULD OVERRIDE URL LOADING: " + request.getUrl());
        // Returning true means an intent took the URL and the WebView does not load it; false lets
        // the WebView load it. Prefix tests run in order and the first match wins.
        String url = request.getUrl().toString();

        if (url.startsWith("")) {
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse(url));
            activity.startActivity(intent);

            return true;
        } else if (url.startsWith("sms:")) {
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse(url));
            activity.startActivity(intent);

            return true;
        } else if (url.startsWith("mailto:")) {
            Intent mail = new Intent(Intent.ACTION_SEND);
            // Every "mailto:" occurrence is removed and the whole remainder becomes one recipient
            // entry, so a comma-separated list is not split.
            String recipientList = url.replace("mailto:", "");
            String[] recipients = {recipientList};
            mail.putExtra(Intent.EXTRA_EMAIL, recipients);
            mail.setType("message/rfc822");
            activity.startActivity(Intent.createChooser(mail, "Choose Email Client"));

            return true;
        } else if (url.startsWith("market:")) {
            // A package name is cut from the URL; if the package manager has a launch intent for
            // it, that app opens, otherwise the market URL is viewed.
            String market_package = url.substring(url.lastIndexOf("") + 3);

            Intent launchIntent = activity.getPackageManager().getLaunchIntentForPackage(market_package);
            if (launchIntent == null) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                activity.startActivity(intent);
            } else {
                launchIntent = activity.getPackageManager().getLaunchIntentForPackage(market_package);

                activity.startActivity(launchIntent);
            }

            return true;
        }

        return false;
    }
}
