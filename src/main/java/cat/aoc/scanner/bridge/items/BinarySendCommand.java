package cat.aoc.scanner.bridge.items;

import java.nio.ByteBuffer;

/**
 * Missatge binari d'enviament de comanda
 */
public class BinarySendCommand extends Command {
    private static final long serialVersionUID = 6397317650987397560L;

    /**
     * The payload is stored as the ByteBuffer object itself under the "payload" key, next to
     * clientId and command.
     */
    public BinarySendCommand(String clientId, ByteBuffer payload) {
        super(clientId, "binarySend");
        this.put("payload", payload);
    }

    /**
     * @return the payload
     */
    public ByteBuffer getPayload() {
        return (ByteBuffer) this.get("payload");
    }

    /**
     * @param payload the payload to set
     */
    public void setPayload(ByteBuffer payload) {
        this.put("payload", payload);
    }

}
