/*
 * Builds the "signatureValue" reply; the raw signature bytes are turned into text with
 * Base64.encodeUrlUnsafe so that the map can be written as JSON.
 */
package cat.aoc.scanner.bridge.items;

import cat.aoc.scanner.bridge.util.Base64;

/**
 * Resposta del valor de firma
 */
public class SignatureValueCommand extends Command {
    private static final long serialVersionUID = 6397317650987397560L;

    public SignatureValueCommand(String clientId, String result, byte[] signatureValue) {
        super(clientId, "signatureValue");
        put("result", result);
        put("signature_value", Base64.encodeUrlUnsafe(signatureValue));
    }

    /**
     * Alternative form with result and message and no signature_value entry.
     */
    public SignatureValueCommand(String clientId, String result, String message) {
        super(clientId, "signatureValue");
        put("result", result);
        put("message", message);
    }

}
