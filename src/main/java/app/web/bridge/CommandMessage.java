/*
 * Carries a parsed bridge command. Its type is fixed to command, and the function name and
 * parameter map are stored exactly as passed in, without copying.
 */
package app.web.bridge;

import java.util.Map;

import app.web.message.BridgeMessage;

public class CommandMessage implements BridgeMessage {

    public final String functionType;
    public final Map<String, String> params;

    public CommandMessage(String functionType, Map<String, String> params) {
        this.functionType = functionType;
        this.params = params;
    }

    @Override
    public String getType() {
        return "command";
    }

    @Override
    public String getFunctionType() {
        return functionType;
    }

    @Override
    public Map<String, String> getParams() {
        return params;
    }
}
