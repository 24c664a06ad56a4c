/*
 * Runs one JSON bridge message from a WebView as a Runnable. run parses the text with the shared
 * MessageParser, then sends command messages to dispatch and error messages to handleTypeError.
 * dispatch handles system browsing and app exit itself and passes token, device and pop-up
 * requests to abstract hooks that a subclass implements. Parse failures and other exceptions are
 * logged when logging is on and reported to the user as a toast on the activity.
 */
package app.web.bridge;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import org.json.JSONException;

import java.util.Map;

import app.web.log.AppLogger;
import app.web.message.BridgeMessage;

public abstract class BridgeHandler implements Runnable {

    public final Activity activity;
    public final WebView webView;
    /**
     * Raw message text. It is parsed only when run is called, so a bad string shows up as a toast
     * there, not in the constructor.
     */
    public final String json;

    public BridgeHandler(Activity activity, WebView webView, String json) {
        this.activity = activity;
        this.webView = webView;
        this.json = json;
    }

    @Override
    public void run() {
        try {
            BridgeMessage bridgeMessage = MessageParser.ParserHolder.instance.parseMessage(json);

            // parseMessage returns only command or error messages and throws for any other type,
            // so the default branch is reached only by some other BridgeMessage implementation.
            switch (bridgeMessage.getType()) {
                case "command":
                    dispatch(bridgeMessage);
                    break;
                case "error":
                    handleTypeError(bridgeMessage);
                    break;
                default:
                    AppLogger logger = AppLogger.LoggerHolder.instance;
                    String errorMessage = "invalid message type:" + bridgeMessage.getType();
                    if (logger.logEnabled) {
                        Log.e("LOG_LCARE", logger.buildMessage(BridgeHandler.class, errorMessage));
                    }
                    Toast.makeText(activity, "처리할 수 없습니다.\n" + "invalid message type:" + bridgeMessage.getType(), Toast.LENGTH_SHORT).show();
                    break;
            }
        } catch (JSONException e) {
            AppLogger logger = AppLogger.LoggerHolder.instance;
            String errorMessage = e.getMessage();
            if (logger.logEnabled) {
                Log.e("LOG_LCARE", logger.buildMessage(BridgeHandler.class, errorMessage), e);
            }
            Toast.makeText(activity, "처리할 수 없습니다.\n 관리자에게 문의 하세요.", Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            AppLogger logger = AppLogger.LoggerHolder.instance;
            String errorMessage = e.getMessage();
            if (logger.logEnabled) {
                Log.e("LOG_LCARE", logger.buildMessage(BridgeHandler.class, errorMessage), e);
            }
            Toast.makeText(activity, "처리할 수 없습니다.\n관리자에게 문의 하세요.\n" + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Final, so subclasses change only the abstract hooks and not the routing. Of the many
     * function types the parser accepts, six are handled here; any other one falls to the default
     * branch and its toast.
     */
    public final void dispatch(BridgeMessage message) {
        String functionType = message.getFunctionType();
        AppLogger.LoggerHolder.instance.debug(getClass(), "##### MESSAGE PROCESS : " + message.toString());

        switch (functionType) {
            case "systemBrowsing": {
                Map<String, String> params = message.getParams();
                // When the message had a value object, the parser required a non-blank url. With
                // no value object the map is empty and url is null.
                String url = params.get("url");
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                // Clearing the component and selector leaves the intent to be resolved only by its
                // action, category and data.
                intent.setComponent(null);
                intent.setSelector(null);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
                break;
            }
            case "token":
                String totpCallbackFn = message.getParams().get("callbackFn");
                handleToken(totpCallbackFn);
                break;

            case "exit":
                // The subclass hook runs first, while the activity is still alive. The calls after
                // it send the task back, finish the activity, remove the task and finish its
                // affinity group, then System.exit ends the process, so the break is not reached.
                handleExit();
                activity.moveTaskToBack(true);
                activity.finish();
                activity.finishAndRemoveTask();
                ActivityCompat.finishAffinity(activity);
                System.exit(0);
                break;

            case "currentDevice":
                handleCurrentDevice(message);
                break;

            case "searchingDevice":
                // A missing or empty callbackFn arrives as the text isEmpty, not null; it is null
                // only when no value object was sent.
                String searchingDeviceCallbackFn = message.getParams().get("callbackFn");
                handleSearchingDevice(searchingDeviceCallbackFn);
                break;

            case "popUpBrowsing":
                handlePopUp(message);
                break;

            default:
                AppLogger.LoggerHolder.instance.warn(getClass(), "invalid function type : " + message.getFunctionType());
                Toast.makeText(activity, "처리할 수 없습니다. (" + message.getFunctionType() + ")", Toast.LENGTH_SHORT).show();
                break;
        }
    }

    public abstract void handleCurrentDevice(BridgeMessage message);

    public abstract void handleSearchingDevice(String searchingDeviceCallbackFn);

    public abstract void handleExit();

    public abstract void handlePopUp(BridgeMessage message);

    public abstract void handleToken(String totpCallbackFn);

    /**
     * params holds errorMsg if the error had a value object and is empty otherwise.
     */
    public final void handleTypeError(BridgeMessage bridgeMessage) {
        AppLogger.LoggerHolder.instance.warn(getClass(), "##### TYPE ERROR: " + bridgeMessage.getParams().toString());
        Toast.makeText(activity, "처리할 수 없습니다.(" + bridgeMessage.getType() + ")", Toast.LENGTH_SHORT).show();
    }
}
