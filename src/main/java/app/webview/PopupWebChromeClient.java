/*
 * WebChromeClient that answers page requests for new windows with a fresh WebView built from the
 * stored context.
 */
package app.webview;

import android.content.Context;
import android.os.Message;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class PopupWebChromeClient extends WebChromeClient {

    public final Context context;

    public PopupWebChromeClient(Context context) {
        this.context = context;
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        WebView newWebView = new WebView(context);

        // The transport in resultMsg.obj takes the new view, and sending the message lets the
        // requesting WebView load the popup into it; true reports the window as created.
        WebView.WebViewTransport webViewTransport = (WebView.WebViewTransport) resultMsg.obj;
        webViewTransport.setWebView(newWebView);

        resultMsg.sendToTarget();

        return true;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
    }
}
