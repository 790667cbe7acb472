/*
 * Builds the "signingCertificateSelection" reply with a result. It holds either the certificate
 * chain as a list of strings under "certificate_chain" or, with the second constructor, a message
 * instead.
 */
package cat.aoc.scanner.bridge.items;

import java.util.List;

/**
 * Resposta de selecció del certificat de firma
 */
public class SigningCertificateSelection extends Command {
    private static final long serialVersionUID = 6397317650987397560L;

    public SigningCertificateSelection(String clientId, String result, List<String> certBytes) {
        super(clientId, "signingCertificateSelection");
        put("result", result);
        put("certificate_chain", certBytes);
    }

    public SigningCertificateSelection(String clientId, String result, String message) {
        super(clientId, "signingCertificateSelection");
        put("result", result);
        put("message", message);
    }

}
