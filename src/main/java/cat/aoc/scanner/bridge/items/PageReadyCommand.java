/*
 * Builds a "pageReady" notice for a client; it holds no fields beyond clientId and command.
 */
package cat.aoc.scanner.bridge.items;

/**
 * Notificació de pàgina preparada
 */
public class PageReadyCommand extends Command {
    private static final long serialVersionUID = 6397317650987397560L;

    public PageReadyCommand(String clientId) {
        super(clientId, "pageReady");
    }

}
