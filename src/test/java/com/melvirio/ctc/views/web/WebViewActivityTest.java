/*
 * Builds WebViewActivity under Robolectric and drives its parts directly: the url it loads and the
 * clients it installs, the JsBridge object that receives JSON messages through toNative, and the
 * NavigationWebViewClient's url handling. Results are read through Robolectric shadows: the last
 * loaded url, the last evaluated script, the started intents and the latest toast. The bridge test
 * sends its messages in order through one activity and takes each started intent before sending
 * the next message. That way each assertion sees the intent its own message produced.
 */
package com.melvirio.ctc.views.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceRequest;

import com.melvirio.ctc.GlobalApplication;
import com.melvirio.ctc.R;
import com.melvirio.ctc.views.device.DeviceConnectActivity;
import com.melvirio.ctc.views.device.register.DeviceRegisterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.Map;

import app.web.AppConfig;
import app.webview.JsBridge;
import app.webview.NavigationWebViewClient;
import app.webview.PopupWebChromeClient;

/** The web screen, the bridge's messages and the url rules. */
@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    private static WebViewActivity start() {
        // setup() runs create, start and resume, so the web view is configured and its first url
        // requested before a test looks.
        return Robolectric.buildActivity(WebViewActivity.class).setup().get();
    }

    @Test
    public void webScreenLoadsTheDomainWithBridgeAndHidesLoadingWhenFinished() {
        WebViewActivity activity = start();
        ShadowWebView web = shadowOf(activity.webView);
        // With no url in the intent the screen loads AppConfig.defaultDomain; the popup case below
        // shows an intent supplying another url.
        assertEquals(AppConfig.defaultDomain, web.getLastLoadedUrl());
        assertTrue(activity.webView.getSettings().getJavaScriptEnabled());
        // The object is registered under the name JsBridge, the name by which the page's
        // JavaScript reaches toNative.
        assertTrue(web.getJavascriptInterface("JsBridge") instanceof JsBridge);
        assertTrue(web.getWebViewClient() instanceof NavigationWebViewClient);
        assertTrue(web.getWebChromeClient() instanceof PopupWebChromeClient);

        View loading = activity.findViewById(R.id.main_webview_loading);
        assertEquals(View.VISIBLE, loading.getVisibility());
        // Robolectric loads no real page, so the finish callback is called by hand to see it hide
        // the loading view.
        web.getWebViewClient().onPageFinished(activity.webView, web.getLastLoadedUrl());
        assertEquals(View.GONE, loading.getVisibility());
    }

    @Test
    public void bridgeDispatchesEachMessageType() {
        WebViewActivity activity = start();
        ShadowWebView web = shadowOf(activity.webView);
        ShadowActivity screen = shadowOf(activity);
        JsBridge bridge = (JsBridge) web.getJavascriptInterface("JsBridge");

        // Each message is a JSON object with type, functionType and a value object whose fields
        // depend on the function; systemBrowsing opens the url outside the app.
        bridge.toNative("{\"type\":\"command\",\"functionType\":\"systemBrowsing\",\"value\":{\"url\":\"https://example.org/a\"}}");
        Intent browser = screen.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("https://example.org/a"), browser.getData());
        // The flags are compared exactly, so NEW_TASK must be the only flag on the browser intent.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, browser.getFlags());

        // A token holding a double quote checks escaping: the callback gets it as the quoted
        // literal "tok\"1", so the script stays well formed.
        GlobalApplication.instance.pushToken = "tok\"1";
        bridge.toNative("{\"type\":\"command\",\"functionType\":\"token\",\"value\":{\"callbackFn\":\"onToken\"}}");
        assertEquals("onToken(\"tok\\\"1\")", web.getLastEvaluatedJavascript());

        bridge.toNative("{\"type\":\"command\",\"functionType\":\"currentDevice\",\"value\":{\"callbackFn\":\"onData\",\"phrType\":\"BP\"}}");
        // currentDevice starts DeviceConnectActivity for a result, passing phrType and callbackFn
        // as extras so the result can be routed back to the page.
        ShadowActivity.IntentForResult forResult = screen.getNextStartedActivityForResult();
        assertEquals(DeviceConnectActivity.class.getName(), forResult.intent.getComponent().getClassName());
        assertEquals("BP", forResult.intent.getStringExtra("phrType"));
        assertEquals("onData", forResult.intent.getStringExtra("callbackFn"));
        // DeviceConnectActivity's result goes back to the page's callbackFn
        Intent reading = new Intent().putExtra("data1", Float.valueOf(120f)).putExtra("data2", Float.valueOf(80f))
                .putExtra("data3", (Float) null).putExtra("callbackFn", "onData").putExtra("phrType", "BP");
        // receiveResult delivers the reading to onActivityResult, which writes data1 to data3 as
        // script arguments and keeps a null as null, giving onData(120.0, 80.0, null).
        screen.receiveResult(forResult.intent, Activity.RESULT_OK, reading);
        assertEquals("onData(120.0, 80.0, null)", web.getLastEvaluatedJavascript());

        bridge.toNative("{\"type\":\"command\",\"functionType\":\"searchingDevice\",\"value\":{\"callbackFn\":\"onFound\"}}");
        // searchingDevice opens DeviceRegisterActivity with a plain start, not for a result.
        assertEquals(DeviceRegisterActivity.class.getName(), screen.getNextStartedActivity().getComponent().getClassName());

        bridge.toNative("{\"type\":\"command\",\"functionType\":\"popUpBrowsing\",\"value\":{\"url\":\"http://127.0.0.1/p\"}}");
        Intent popup = screen.getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), popup.getComponent().getClassName());
        // Building a second screen from the popup intent shows that the url travels in the intent
        // and replaces the default domain.
        WebViewActivity popupScreen = Robolectric.buildActivity(WebViewActivity.class, popup).setup().get();
        assertEquals("http://127.0.0.1/p", shadowOf(popupScreen.webView).getLastLoadedUrl());
    }

    @Test
    public void badMessagesShowTheHandlersToast() {
        WebViewActivity activity = start();
        JsBridge bridge = (JsBridge) shadowOf(activity.webView).getJavascriptInterface("JsBridge");
        // Each input gets the same fixed toast: text that is not JSON, an unknown function with a
        // value, a blank url and an unknown type.
        String[] bad = {
                "not json",
                "{\"type\":\"command\",\"functionType\":\"nosuch\",\"value\":{}}",
                "{\"type\":\"command\",\"functionType\":\"systemBrowsing\",\"value\":{\"url\":\" \"}}",
                "{\"type\":\"other\"}",
        };
        for (String json : bad) {
            // Resetting first ensures the toast read is the one this message produced; the json
            // doubles as the assertion message, naming the failing input.
            ShadowToast.reset();
            bridge.toNative(json);
            assertEquals(json, "처리할 수 없습니다.\n 관리자에게 문의 하세요.", ShadowToast.getTextOfLatestToast());
        }
        // a function type without value passes the parser, and dispatch has no case for it
        bridge.toNative("{\"type\":\"command\",\"functionType\":\"nosuch\"}");
        assertEquals("처리할 수 없습니다. (nosuch)", ShadowToast.getTextOfLatestToast());
        // a command without its required value fails in dispatch: the general catch
        bridge.toNative("{\"type\":\"command\",\"functionType\":\"systemBrowsing\"}");
        // startsWith is used because this toast appends detail after its fixed text; its line
        // break has no following space, unlike the toast above.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("처리할 수 없습니다.\n관리자에게 문의 하세요.\n"));
        // an error message from the page
        bridge.toNative("{\"type\":\"error\",\"value\":{\"errorMsg\":\"x\"}}");
        assertEquals("처리할 수 없습니다.(error)", ShadowToast.getTextOfLatestToast());
        // None of the bad messages may start an activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void urlRulesEndAtTheHiddenFirstPrefix() {
        WebViewActivity activity = start();
        NavigationWebViewClient client = (NavigationWebViewClient) shadowOf(activity.webView).getWebViewClient();
        // The first rule's prefix is a hidden (empty) string, so every url takes that branch:
        // it goes to the dialer and nothing loads in place.
        for (String url : new String[] {"sms:0101234", "https://example.org/b"}) {
            // true means the client handled the url itself, so the web view does not load it.
            assertTrue(client.shouldOverrideUrlLoading(activity.webView, request(url)));
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_DIAL, intent.getAction());
            assertEquals(Uri.parse(url), intent.getData());
        }
        // Each started intent was taken inside the loop, so nothing further may remain.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    private static WebResourceRequest request(String url) {
        // A fixed main-frame GET request with a user gesture around the given url, enough to call
        // shouldOverrideUrlLoading directly.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }
}
