/*
 * Carries a parsed bridge error. Its type is fixed to error, it has no function type, and its
 * parameters are those the parser read.
 */
package app.web.bridge;

import java.util.Map;

import app.web.message.BridgeMessage;

public class ErrorMessage implements BridgeMessage {

    public Map<String, String> params;

    public ErrorMessage(Map<String, String> params) {
        this.params = params;
    }

    @Override
    public String getType() {
        return "error";
    }

    @Override
    public String getFunctionType() {
        return null;
    }

    @Override
    public Map<String, String> getParams() {
        return params;
    }
}
