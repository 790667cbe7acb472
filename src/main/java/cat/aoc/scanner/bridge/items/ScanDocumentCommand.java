/*
 * Builds the "scanDocument" reply with a result, plus a message in the second constructor; both
 * constructors set the same command name and result key.
 */
package cat.aoc.scanner.bridge.items;

/**
 * Resposta Ordre de començar a processar digitalitzacions
 */
public class ScanDocumentCommand extends Command {
    private static final long serialVersionUID = 6397317650987397560L;

    public ScanDocumentCommand(String clientId, String result) {
        super(clientId, "scanDocument");
        put("result", result);
    }

    public ScanDocumentCommand(String clientId, String result, String message) {
        super(clientId, "scanDocument");
        put("result", result);
        put("message", message);
    }

}
