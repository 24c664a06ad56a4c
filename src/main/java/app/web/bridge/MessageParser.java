/*
 * Turns a bridge JSON string into a CommandMessage or an ErrorMessage and throws JSONException for
 * anything it rejects. parseMessage reads the type and, for commands, the functionType, then uses
 * one of three parameter readers for each function. Required keys must be present and non-blank,
 * optional keys default to the text isEmpty, and nullable keys are left out when absent. One
 * shared instance is reached through ParserHolder, and the parser keeps no state between calls.
 */
package app.web.bridge;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.web.message.BridgeMessage;

public class MessageParser {

    /**
     * Holder idiom: instance is created when ParserHolder is first used, and JVM class
     * initialization makes sure that happens once, even across threads.
     */
    public static class ParserHolder {
        public static final MessageParser instance = new MessageParser();
    }

    private MessageParser() {
    }

    /**
     * Returns only a CommandMessage or an ErrorMessage. Every rejection, from malformed text to a
     * missing parameter, is thrown as a JSONException, which BridgeHandler.run catches.
     */
    public BridgeMessage parseMessage(String json) throws JSONException {
        JSONObject jsonMessage = new JSONObject(json);

        String type;
        // A missing or JSON-null type becomes a placeholder string rather than null, because a
        // switch on a null String throws NullPointerException. The placeholder then reaches the
        // default case, giving "invalid message type: type is null".
        if (jsonMessage.isNull("type")) {
            type = "type is null";
        } else {
            type = jsonMessage.getString("type");
        }

        // Used as the empty default when no value object is sent, so both message kinds always
        // carry a non-null map.
        Map<String, String> params = new HashMap<>();

        BridgeMessage message;
        switch (type) {
            case "command":
                String functionType;
                // A command without a functionType is rejected at once.
                if (jsonMessage.isNull("functionType")) {
                    throw new JSONException("invalid function type is null");
                } else {
                    functionType = jsonMessage.getString("functionType");
                }

                // value가 없으면 빈 파라미터로 처리
                if (!jsonMessage.isNull("value")) {
                    // getJSONObject throws when value is not a JSON object. The whole switch
                    // below, including its rejection of unknown names, runs only when value is
                    // present. For example, {"type":"command","functionType":"foo"} is accepted as
                    // command foo with empty params.
                    JSONObject value = jsonMessage.getJSONObject("value");
                    // Each function lists its keys and picks one reader. For example, nxnFido with
                    // value {"target":"a","fidoId":""} uses the optional reader and yields
                    // target=a, type=isEmpty, fidoId=isEmpty and callbackFn=isEmpty.
                    switch (functionType) {
                        case "login":
                            // For login, {"target":"x","callbackFn":" "} throws, because the blank
                            // callbackFn trims to empty.
                            params = parseRequiredParams(value, "target", "callbackFn");
                            break;
                        case "appCheck":
                            params = parseRequiredParams(value, "target", "callbackFn");
                            break;
                        case "appInstall":
                            params = parseRequiredParams(value, "target");
                            break;
                        case "openApp":
                            params = parseNullableParams(value, "target", "callbackArgs");
                            break;
                        case "popup":
                            params = parseNullableParams(value, "url", "method", "parameters", "navigationColor");
                            break;
                        case "popupHtml":
                            params = parseRequiredParams(value, "htmlString");
                            break;
                        case "nxnFido":
                            params = parseOptionalParams(value, "target", "type", "fidoId", "callbackFn");
                            break;
                        case "addIcal":
                            params = parseNullableParams(value, "summary", "dtStart", "dtEnd", "location", "description");
                            break;
                        case "addEvent":
                            params = parseRequiredParams(value, "dateTime", "doctorName", "deptName", "hospitalName");
                            break;
                        case "screen":
                            params = parseRequiredParams(value, "orientation");
                            break;
                        // kakaoSignup keeps the empty default map, even when value holds data.
                        case "kakaoSignup":
                            break;// 파라미터 없음
                        case "shadowUser":
                            params = parseNullableParams(value, "target", "callbackFn", "externalId");
                            break;
                        case "fido":
                            params = parseRequiredParams(value, "target", "callbackFn", "externalId");
                            break;
                        case "reauth":
                            params = parseRequiredParams(value, "target", "authenticator", "callbackFn", "externalId");
                            break;
                        case "openMap":
                            params = parseNullableParams(value, "title", "source", "dest");
                            break;
                        case "payment":
                            params = parseNullableParams(value, "actionName", "callbackFn", "paymentType");
                            break;
                        case "storeHospitalCd":
                            params = parseRequiredParams(value, "hospitalCd");
                            break;
                        // Labels that fall through share one key list; both of these require a
                        // non-blank data key.
                        case "textDataShare":
                        case "speakOut":
                            params = parseRequiredParams(value, "data");
                            break;
                        case "prescription":
                            params = parseNullableParams(value, "presData", "header", "version", "partnerDiv", "partnerCode", "isSelf", "presCount");
                            break;
                        case "alarm":
                            params = parseNullableParams(value, "actionName", "callbackFn", "startDate", "endDate", "count", "pId", "cipherKey");
                            break;
                        case "readStepCounts":
                            params = parseRequiredParams(value, "patientId", "dtStart", "dtEnd", "connect", "callbackFn");
                            break;
                        case "sendInfomation":
                            params = parseRequiredParams(value, "patientId");
                            break;
                        case "changeBioTypes":
                            params = parseOptionalParams(value, "fidoId", "enable", "disable", "callbackFn");
                            break;
                        case "clovaSpeechSynthesis":
                            params = parseRequiredParams(value, "text", "speaker", "speed", "stop");
                            break;
                        case "availableBioTypes":
                            params = parseOptionalParams(value, "fidoId", "callbackFn");
                            break;
                        case "setWifiState":
                            params = parseRequiredParams(value, "callbackFn", "wifiDisable");
                            break;
                        case "getCurrentArea":
                            params = parseRequiredParams(value, "callbackFn");
                            break;
                        case "requestGPSLocation":
                            params = parseRequiredParams(value, "callbackFn");
                            break;
                        case "deleteCookies":
                            params = parseNullableParams(value, "callbackFn");
                            break;
                        case "parking":
                            params = parseRequiredParams(value, "callbackFn");
                            break;
                        case "searchingDevice":
                            params = parseOptionalParams(value, "callbackFn", "phrType");
                            break;
                        case "snsLogin":
                        case "snsDisconnect":
                        case "snsLogout":
                        case "snsLoginUserInfo":
                            params = parseRequiredParams(value, "snsType", "callbackFn");
                            break;
                        case "closePopup":
                        case "closeAndCallback":
                            params = parseNullableParams(value, "callbackFn", "callbackArgs");
                            break;
                        case "currentDevice":
                            params = parseOptionalParams(value, "callbackFn", "phrType");
                            break;
                        // Of these two, only systemBrowsing is dispatched by BridgeHandler, which
                        // opens this url through an ACTION_VIEW intent.
                        case "systemBrowsing":
                        case "browsing":
                            params = parseRequiredParams(value, "url");
                            break;
                        case "popUpBrowsing":
                            params = parseNullableParams(value, "url", "method", "parameters");
                            break;
                        case "isInHospital":
                            params = parseRequiredParams(value, "callbackFn");
                            break;
                        case "openOsSettings":
                            params = parseOptionalParams(value, "callbackFn", "phrType");
                            break;
                        case "logout":
                            params = parseNullableParams(value, "callbackFn");
                            break;
                        case "fileDownAndSendFax":
                            params = parseNullableParams(value, "faxProvider", "filePath", "fileName", "toNumber", "customerCode", "notShowAd", "notStoreAfterSent");
                            break;
                        case "setRecentDomain":
                            params = parseRequiredParams(value, "url", "callbackFn");
                            break;
                        case "showChatBotButton":
                            params = parseRequiredParams(value, "enable");
                            break;
                        case "healthScreening":
                            params = parseRequiredParams(value, "partner", "name", "birthday", "phone", "version");
                            break;
                        case "setBrightness":
                            params = parseRequiredParams(value, "brightness", "restore");
                            break;
                        case "action":
                            params = parseRequiredParams(value, "actionName", "callbackFn");
                            break;
                        case "getphonenumber":
                            params = parseNullableParams(value, "callbackFn");
                            break;
                        case "token":
                        case "getWifiState":
                            params = parseRequiredParams(value, "callbackFn");
                            break;
                        case "certificationResult":
                            params = parseRequiredParams(value, "url");
                            break;
                        case "getAuthenticators":
                            params = parseOptionalParams(value, "fidoId", "callbackFn");
                            break;
                        case "checkFidoLogin":
                            params = parseOptionalParams(value, "callbackFn", "phrType");
                            break;
                        case "getRecentMessage":
                            params = parseRequiredParams(value, "callbackFn", "pId");
                            break;
                        // Unknown function names are rejected only here, and so only when a value
                        // object was sent.
                        default:
                            throw new JSONException("invalid function type: " + functionType);
                    }
                }
                // params is the empty default when value was absent, otherwise the map from the
                // chosen reader.
                message = new CommandMessage(functionType, params);
                break;
            case "error":
                // An error that has a value object must carry a non-blank errorMsg; one without it
                // gets the empty map.
                if (!jsonMessage.isNull("value")) {
                    JSONObject value = jsonMessage.getJSONObject("value");
                    params = parseRequiredParams(value, "errorMsg");
                }
                message = new ErrorMessage(params);
                break;
            default:
                throw new JSONException("invalid message type: " + type);
        }

        return message;
    }

    /**
     * Reads each listed key as a string and stops at the first key that is missing, JSON null or
     * blank. getString itself throws when a key is absent. The thrown message includes the whole
     * value object. Trimming is used only for the check, so {"url":"  x "} stores the untrimmed
     * text, while {"url":"  "} throws.
     */
    public final Map<String, String> parseRequiredParams(JSONObject value, String... paramNames) throws JSONException {
        Map<String, String> params = new HashMap<>();

        for (String key : paramNames) {
            String param = value.getString(key);
            if (param == null || value.isNull(key) || "".equals(param.trim())) {
                throw new JSONException("invalid value : " + value);
            }
            params.put(key, param);
        }

        return params;
    }

    /**
     * Never throws for a missing key: values that are absent, JSON null or exactly empty become
     * the text isEmpty, and every listed key ends up in the map. Only the exact empty string
     * counts as empty here, so a value of two spaces is kept as it is, unlike in
     * parseRequiredParams.
     */
    public final Map<String, String> parseOptionalParams(JSONObject value, String... paramNames) throws JSONException {
        Map<String, String> params = new HashMap<>();

        for (String key : paramNames) {
            // 값이 없거나 빈 문자열이면 "isEmpty"로 저장
            String param = "";
            // isNull is checked first, so optString is reached only for keys that hold a non-null
            // value.
            if (value.isNull(key) || "".equals(value.optString(key))) {
                param = "isEmpty";
            } else {
                param = value.getString(key);
            }

            params.put(key, param);
        }

        return params;
    }

    /**
     * Does no validation. Listed keys that are absent or JSON null are left out, so get returns
     * null for them, while present values, empty strings included, are stored as text. For
     * example, keys url and method on {"url":""} give url mapped to an empty string and no method
     * entry.
     */
    public final Map<String, String> parseNullableParams(JSONObject value, String... paramNames) throws JSONException {
        Map<String, String> params = new HashMap<>();

        for (String key : paramNames) {
            if (!value.isNull(key)) {
                params.put(key, value.getString(key));
            }
        }

        return params;
    }
}
