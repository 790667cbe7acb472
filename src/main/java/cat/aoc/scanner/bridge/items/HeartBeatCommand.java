package cat.aoc.scanner.bridge.items;

/**
 * Comanda de manteniment de la connexió activa
 */
public class HeartBeatCommand extends Command {
    private static final long serialVersionUID = 6397317650987397560L;

    /**
     * Carries only clientId and the "heartbeat" command name.
     */
    public HeartBeatCommand(String clientId) {
        super(clientId, "heartbeat");
    }

}
