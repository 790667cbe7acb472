package cat.aoc.scanner.bridge.items;

/**
 * Comanda d'alimentador de fulls de l'escaner buit
 */
public class EmptyFeederCommand extends Command {
    private static final long serialVersionUID = 6397317650987397560L;

    /**
     * Carries only clientId and the "emptyFeeder" command name.
     */
    public EmptyFeederCommand(String clientId) {
        super(clientId, "emptyFeeder");
    }
}
