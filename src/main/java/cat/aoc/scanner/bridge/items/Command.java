package cat.aoc.scanner.bridge.items;

import java.io.IOException;
import java.io.StringWriter;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.simple.JSONObject;

/**
 * Class to hold JSON data
 */
public class Command extends LinkedHashMap<String, Object> {
    /**
     * Every message is an insertion-ordered map, so the JSON keeps clientId and command first.
     */
    private static final long serialVersionUID = 6397317650987397560L;

    public Command(String clientId, String command) {
        put("clientId", clientId);
        put("command", command);
    }

    /**
     * @param clientId the clientId to set
     */
    public void setClientId(String clientId) {
        put("clientId", clientId);
    }

    /**
     * @return the clientId
     */
    public String getClientId() {
        return (String) get("clientId");
    }

    /**
     * @param command the command to set
     */
    public void setCommand(String command) {
        put("command", command);
    }

    /**
     * @return the command
     */
    public String getCommand() {
        return (String) get("command");
    }

    /**
     * @param result the result to set
     */
    public void setResult(String result) {
        put("result", result);
    }

    /**
     * @param progress the progress to set
     */
    public void setProgress(int progress) {
        put("progress", progress);
    }


    /**
     * @param message the message to set
     */
    public void setMessage(String message) {
        put("message", message);
    }

    /* (non-Javadoc)
     * @see java.util.AbstractMap#toString()
     */
    @Override
    public String toString() {
        StringWriter out = new StringWriter();
        try {
            // The map is written as JSON; values must be types the json-simple writer can
            // serialise.
            JSONObject.writeJSONString(this, out);
            return out.toString();
        } catch (IOException e) {
            e.printStackTrace();
            // On a write failure an empty JSON object is returned instead of throwing.
            return "{}";
        }
    }

    public static Command buildCommand(Map<String, Object> map) {
        // The empty clientId and command are overwritten by any values in the map; keys it lacks
        // keep "".
        Command newCommand = new Command("", "");
        newCommand.putAll(map);
        return newCommand;
    }
}
