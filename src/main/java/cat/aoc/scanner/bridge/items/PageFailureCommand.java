/*
 * Builds a "pageFailure" notice whose result is always "failure" and whose message field carries
 * the caller's error text.
 */
package cat.aoc.scanner.bridge.items;

/**
 * Notificació d'error en una pàgina
 */
public class PageFailureCommand extends Command {
    private static final long serialVersionUID = 6397317650987397560L;

    public PageFailureCommand(String clientId, String message) {
        super(clientId, "pageFailure");
        put("result", "failure");
        put("message", message);
    }

}
