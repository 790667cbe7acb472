/*
 * Builds a "scanProgress" notice whose integer progress value is stored as given, with no range
 * check, under "progress".
 */
package cat.aoc.scanner.bridge.items;

/**
 * Notificació de progrés de la digitalització
 */
public class ProgressCommand extends Command {
    private static final long serialVersionUID = 6397317650987397560L;

    public ProgressCommand(String clientId, int progress) {
        super(clientId, "scanProgress");
        put("progress", progress);
    }

}
