package com.melvirio.ctc.views.web;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.melvirio.ctc.R;

import app.bridge.NativeCallTask;
import app.web.AppConfig;
import app.webview.JsBridge;
import app.webview.NavigationWebViewClient;
import app.webview.PopupWebChromeClient;

/**
 * The web screen: loads the web app (or, as a popup, the url it was started with) with the
 * bridge attached. The loading panel stays until NavigationWebViewClient sees the page finish.
 */
public class WebViewActivity extends AppCompatActivity {

    public WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        webView = findViewById(R.id.main_webview);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        // PopupWebChromeClient opens the windows the page asks for.
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setSupportMultipleWindows(true);
        webView.addJavascriptInterface(new JsBridge(this, webView), "JsBridge");
        webView.setWebViewClient(new NavigationWebViewClient(this));
        webView.setWebChromeClient(new PopupWebChromeClient(this));

        String url = getIntent().getStringExtra("url");
        webView.loadUrl(url != null ? url : AppConfig.defaultDomain);
    }

    /**
     * DeviceConnectActivity's reading goes to the callbackFn the page named, as
     * callbackFn(data1, data2, data3); a missing value is passed as null.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == NativeCallTask.REQUEST_CURRENT_DEVICE && resultCode == RESULT_OK && data != null) {
            Bundle extras = data.getExtras();
            String script = extras.getString("callbackFn") + "(" + extras.get("data1") + ", "
                    + extras.get("data2") + ", " + extras.get("data3") + ")";
            webView.evaluateJavascript(script, null);
        }
    }
}
