/*
 * Keeps, per client id, the certificate alias chosen for signing, in a lazily created process-wide
 * instance. A stored alias is handed out once, because retrieval removes it.
 */
package cat.aoc.scanner.bridge;

import java.util.HashMap;
import java.util.Map;

public class SelectedPINStore {

	//Estructura que emmagatzema quin àlies PIN ha estat seleccionat per cada procés de signatura.
	private Map<String, String> activeSignatureProcesses;
	
	private static SelectedPINStore _instance = null;
	
	public SelectedPINStore() {
		super();
		activeSignatureProcesses = new HashMap<String, String>();
	}
	
	public static synchronized SelectedPINStore getInstance() {
		if (_instance == null) {
			_instance = new SelectedPINStore();
		}
		return _instance;
	}
	
	public String retrieveSelectedPINForClientId(String clientId) {
		// Returns null when nothing was stored or the alias was already taken.
		return activeSignatureProcesses.remove(clientId);
	}
	
	public void storeSelectedPINForClientId(String clientId, String selectedPIN) {
		// A second selection by the same client overwrites the first.
		this.activeSignatureProcesses.put(clientId, selectedPIN);
	}
	
}
