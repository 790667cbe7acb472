/*
 * Builds a page-completion reply that uses the command name "scanDocument" with a result and, in
 * the second constructor, a message.
 */
package cat.aoc.scanner.bridge.items;

/**
 * Notificació de finalització de pàgina
 */
public class ScanPageCommand extends Command {
    private static final long serialVersionUID = 6397317650987397560L;

    public ScanPageCommand(String clientId, String result) {
        super(clientId, "scanDocument");
        put("result", result);
    }

    public ScanPageCommand(String clientId, String result, String message) {
        super(clientId, "scanDocument");
        put("result", result);
        put("message", message);
    }

}
