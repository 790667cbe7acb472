/*
 * Builds the reply for an unrecognized operation: command "unknown", result "failure" and a fixed
 * message text.
 */
package cat.aoc.scanner.bridge.items;

/**
 * Resposta d'operació desconeguda
 */
public class UnknownCommand extends Command {
    private static final long serialVersionUID = 6397317650987397560L;

    public UnknownCommand(String clientId) {
        super(clientId, "unknown");
        put("result", "failure");
        put("message", "Operaci\ufffd desconeguda");
    }

}
