package app.web.message;

import java.util.Map;

/**
 * A message the page sends through the bridge: its type ("command" or "error"), the function it
 * names and the parameters MessageParser read from its value.
 */
public interface BridgeMessage {

    String getType();

    String getFunctionType();

    Map<String, String> getParams();
}
