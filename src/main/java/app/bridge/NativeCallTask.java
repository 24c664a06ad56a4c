package app.bridge;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.melvirio.ctc.GlobalApplication;
import com.melvirio.ctc.views.device.DeviceConnectActivity;
import com.melvirio.ctc.views.device.register.DeviceRegisterActivity;
import com.melvirio.ctc.views.web.WebViewActivity;

import org.json.JSONObject;

import java.util.Map;

import app.web.bridge.BridgeHandler;
import app.web.log.AppLogger;
import app.web.message.BridgeMessage;

/**
 * The web screen's bridge handler: JsBridge posts one per message to the UI thread.
 */
public class NativeCallTask extends BridgeHandler {

    /** Request code of DeviceConnectActivity; WebViewActivity sends its result to the page. */
    public static final int REQUEST_CURRENT_DEVICE = 1001;

    public NativeCallTask(Activity activity, WebView webView, String json) {
        super(activity, webView, json);
    }

    @Override
    public void handleCurrentDevice(BridgeMessage message) {
        Map<String, String> params = message.getParams();
        Intent intent = new Intent(activity, DeviceConnectActivity.class);
        intent.putExtra("phrType", params.get("phrType"));
        intent.putExtra("callbackFn", params.get("callbackFn"));
        activity.startActivityForResult(intent, REQUEST_CURRENT_DEVICE);
    }

    @Override
    public void handleSearchingDevice(String searchingDeviceCallbackFn) {
        activity.startActivity(new Intent(activity, DeviceRegisterActivity.class));
    }

    /**
     * Nothing to release here: BridgeHandler closes the app right after.
     */
    @Override
    public void handleExit() {
        AppLogger.LoggerHolder.instance.debug(getClass(), "##### EXIT");
    }

    @Override
    public void handlePopUp(BridgeMessage message) {
        Intent intent = new Intent(activity, WebViewActivity.class);
        intent.putExtra("url", message.getParams().get("url"));
        activity.startActivity(intent);
    }

    /**
     * Passes the stored push token to the page's function, or null before the token task has
     * succeeded.
     */
    @Override
    public void handleToken(String totpCallbackFn) {
        String token = GlobalApplication.instance.pushToken;
        webView.evaluateJavascript(totpCallbackFn + "(" + (token == null ? "null" : JSONObject.quote(token)) + ")", null);
    }
}
