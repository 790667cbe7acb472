/*
 * Builds the "stopScanDocument" reply with a result text, and in its second constructor also a
 * message, as entries of the JSON map that Command writes.
 */
package cat.aoc.scanner.bridge.items;

/**
 * Ordre de parar de processar digitalitzacions
 */
public class StopScanCommand extends Command {
    private static final long serialVersionUID = 6397317650987397560L;

    public StopScanCommand(String clientId, String result) {
        super(clientId, "stopScanDocument");
        put("result", result);
    }

    public StopScanCommand(String clientId, String result, String message) {
        super(clientId, "stopScanDocument");
        put("result", result);
        put("message", message);
    }

}
