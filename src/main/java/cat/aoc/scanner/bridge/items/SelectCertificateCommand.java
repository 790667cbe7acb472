/*
 * Builds the "selectSigningCertificate" reply with a result. One constructor adds a map of
 * certificate aliases under "aliases", and the other adds a message in place of the aliases.
 */
package cat.aoc.scanner.bridge.items;

import java.util.Map;

/**
 * Ordre de selecció del certificat de firma
 */
public class SelectCertificateCommand extends Command {
    private static final long serialVersionUID = 6397317650987397560L;

    public SelectCertificateCommand(String clientId, String result, Map<String, String> aliases) {
        super(clientId, "selectSigningCertificate");
        put("result", result);
        put("aliases", aliases);
    }

    public SelectCertificateCommand(String clientId, String result, String message) {
        super(clientId, "selectSigningCertificate");
        put("result", result);
        put("message", message);
    }

}
