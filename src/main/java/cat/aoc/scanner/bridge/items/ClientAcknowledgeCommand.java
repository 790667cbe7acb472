/*
 * Builds the acknowledgement message a client sends, carrying only its clientId and the command
 * name "clientAcknowledge".
 */
package cat.aoc.scanner.bridge.items;

/**
 * Reconeixement comanda desde un client
 */
public class ClientAcknowledgeCommand extends Command {
    private static final long serialVersionUID = 6397317650987397560L;

    public ClientAcknowledgeCommand(String clientId) {
        super(clientId, "clientAcknowledge");
    }

}
