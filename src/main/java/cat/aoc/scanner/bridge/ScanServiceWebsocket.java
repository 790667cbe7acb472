/*
 * Receives JSON text messages from websocket clients, turns each into a Command, dispatches on its
 * command name and answers through CommandSender with a reply of the matching type marked success
 * or failure. Scanning and stopping consult CurrentScanJobHolder, so a new scan is refused while
 * one is held. Signing is a two-step exchange: selectSigningCertificate stores the chosen alias in
 * SelectedPINStore under the client id, and the next signHash from that client consumes it.
 * Replies are routed by the clientId carried in each message, not by the session that sent it.
 */
package cat.aoc.scanner.bridge;

import cat.aoc.scanner.bridge.items.Command;
import cat.aoc.scanner.bridge.items.DeviceInfoCommand;
import cat.aoc.scanner.bridge.items.ScanPageCommand;
import cat.aoc.scanner.bridge.items.SelectCertificateCommand;
import cat.aoc.scanner.bridge.items.SignatureValueCommand;
import cat.aoc.scanner.bridge.items.SigningCertificateSelection;
import cat.aoc.scanner.bridge.items.StopScanCommand;
import cat.aoc.scanner.bridge.items.UnknownCommand;
import cat.aoc.scanner.bridge.service.ScanServiceFactory;
import cat.aoc.scanner.bridge.signature.rsa.KeyStoreService;
import cat.aoc.scanner.bridge.signature.rsa.SHA256withRSAHashSigner;
import cat.aoc.scanner.bridge.util.Base64;

import java.io.InputStream;
import java.security.Key;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketClose;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketConnect;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketError;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

@WebSocket()
public class ScanServiceWebsocket {

	private JSONParser jsonParser = new JSONParser();
	
	@OnWebSocketConnect
    public void handleConnect(Session session) {
    	// Each new connection is registered under a fresh random id, but the id is not kept here;
    	// later handling relies on the clientId field inside each incoming message.
    	String clientId = UUID.randomUUID().toString();
    	CommandSender.addWebSocket(clientId, session);
    }
	
    @OnWebSocketClose
    public void handleClose(int statusCode, String reason) {
        // Only logs; in this class a socket is removed from CommandSender only by an explicit
        // stopClient message.
        System.out.println("Connection closed with statusCode=" + statusCode + ", reason="
                + reason);
    }

    @OnWebSocketMessage
    public void handleMessage(String message) {
    	try {
    		// A parse error or a JSON value that is not an object falls through to the outer
    		// catch, which prints the trace and sends no reply.
    		Command request = Command.buildCommand((JSONObject) jsonParser.parse(message));
    		
    		
    		String commandString = request.getCommand();
    		String clientId = request.getClientId();
    		if ("stopClient".equals(commandString)) {
    			CommandSender.removeWebSocket(clientId);
    		} else if ("scanDocument".equals(commandString)) {

    			if (!CurrentScanJobHolder.isInProgress()) {
    				try {
						// json-simple parses JSON integers as Long, hence the cast; a missing key
						// yields null and is passed on as is.
						Long resolution = (Long) request.get("resolution");
						String format = (String) request.get("format");

						ScanServiceFactory.getInstance().scanDocument(null, resolution, format, clientId);
						Command response = new ScanPageCommand(clientId, "success");

						CommandSender.sendCommand(response);
    				} catch (Exception e) {
    					CommandSender.sendCommand(new ScanPageCommand (clientId, "failure", e.getMessage()));
    				}
    			} else {
					// A second scanDocument while a job is held gets a failure reply and never
					// reaches the scan service.
					CommandSender.sendCommand(new ScanPageCommand (clientId, "failure", "Escaneig en curs"));
    			}
    		} else if ("requestSigningCertificate".equals(commandString)) {
    			try {
    				Map<String, String> certificateAliases = KeyStoreService.getInstance().aliases();
    				Command response = new SelectCertificateCommand(clientId, "success", certificateAliases);
    				CommandSender.sendCommand(response);
    			} catch (Exception e) {
					CommandSender.sendCommand(new SelectCertificateCommand (clientId, "failure", e.getMessage()));
    			}
    		} else if ("selectSigningCertificate".equals(commandString)) {
    			try {
					// Checked before the key store is touched, so a missing alias fails without
					// loading any certificate chain.
					Object aliasId = request.get("aliasId");
					if (aliasId == null) {
						throw new Exception("El \ufffdlies \ufffds obligatori");
					}
					
					Certificate[] signingCertificateChain = KeyStoreService.getInstance().getCertificateChainById((String) aliasId);
					if (signingCertificateChain == null) {
						throw new Exception("No s'ha pogut recuperar cap certificate per al \ufffdlies sel\ufffdleccionat");
					}
					
					List<String> signingCertificateChainBytes = new ArrayList<String>();
					for (Certificate certificate: signingCertificateChain) {
						// Each certificate's encoded form is sent as Base64 text, keeping the
						// chain order returned by the key store.
						signingCertificateChainBytes.add(Base64.encodeUrlUnsafe(certificate.getEncoded()));
					}

					// Stored only after the chain was found and encoded, so a failed selection
					// leaves any earlier stored alias for this client untouched.
					SelectedPINStore.getInstance().storeSelectedPINForClientId(clientId, (String) aliasId);
					Command response = new SigningCertificateSelection(clientId, "success", signingCertificateChainBytes);
					
					CommandSender.sendCommand(response);
				} catch (Exception e) {
					CommandSender.sendCommand(new SigningCertificateSelection (clientId, "failure", e.getMessage()));
				}
    		} else if ("signHash".equals(commandString)) {
    			try {
	    			// Retrieval removes the entry, so each selection authorises one signHash; it
	    			// runs before the digest check, so a request missing digestValue still
	    			// consumes the selection and the retry needs a new selectSigningCertificate.
	    			String aliasId = SelectedPINStore.getInstance().retrieveSelectedPINForClientId(clientId);
	    			Object digestValueB64 = request.get("digestValue");
					if (aliasId == null) {
						throw new Exception("El aliasId \ufffds obligatori");
					}
					if (digestValueB64 == null) {
						throw new Exception("El digestValue \ufffds obligatori");
					}
					// The client sends an already computed hash; only that digest is signed, never
					// the document itself.
					byte[] digestValue = Base64.decode((String) digestValueB64);
					
					KeyStoreService keyStoreService = KeyStoreService.getInstance();
					Key privateKey = keyStoreService.getPrivateKeyById(aliasId, "PIN_PLACEHOLDER");
					
					byte[] signatureValue = null;
					// One retry: on any failure the key store is reloaded, the key fetched again
					// and the signing repeated; if that also fails, a fixed message replaces the
					// underlying cause in the failure reply.
					try {
						signatureValue = SHA256withRSAHashSigner.signSha256Hash(digestValue, keyStoreService.getKeyStoreType(), (PrivateKey) privateKey);
					} catch (Exception se) {
						//Recarregarem la keystore amb una nova referència al dispositiu criptogràfic i reintentem
						KeyStoreService.getInstance().reload();
						try {
							privateKey = keyStoreService.getPrivateKeyById(aliasId, "PIN_PLACEHOLDER");
							signatureValue = SHA256withRSAHashSigner.signSha256Hash(digestValue, keyStoreService.getKeyStoreType(), (PrivateKey) privateKey);
						} catch (Exception e) {
							throw new Exception("No s'ha pogut realitzar la signatura al dispositiu criptogr\ufffdfic");
						}
					}
					Command response = new SignatureValueCommand(clientId, "success", signatureValue);
					
					CommandSender.sendCommand(response);
				} catch (Exception e) {
					CommandSender.sendCommand(new SignatureValueCommand (clientId, "failure", e.getMessage()));
				}
    		} else if ("scanDocumentStop".equals(commandString)) {
    			try {
    				// Stopping is attempted only while a job is held; otherwise the client gets a
    				// failure reply and the scan service is not called.
    				if (CurrentScanJobHolder.isInProgress()) {
    					try {
    						ScanServiceFactory.getInstance().stopScanDocument();
    						Command response = new StopScanCommand(clientId, "success", "Escaneig finalitzat pel usuari");
    						CommandSender.sendCommand(response);
    					} catch (Exception e) {
    						CommandSender.sendCommand(new StopScanCommand (clientId, "failure", e.getMessage()));
    					}
    				} else {
    					CommandSender.sendCommand(new StopScanCommand (clientId, "failure", "No hi ha cap escaneig en curs"));
    				}
    			} catch (Exception e) {
    				CommandSender.sendCommand(new StopScanCommand (clientId, "failure", e.getMessage()));
    			}
    		} else if ("requestDeviceInfo".equals(commandString)) {
				try {
					// The response starts as success but is sent only after device info is found;
					// a null result turns into a failure reply built by the catch.
					DeviceInfoCommand response = new DeviceInfoCommand(clientId, "success");
					Map<String, Object> deviceInfo = ScanServiceFactory.getInstance().getDeviceInfo();
					if (deviceInfo == null) {
						throw new Exception("No s'ha detectat cap dispositiu");
					}
					response.setDeviceInfo(deviceInfo);
					CommandSender.sendCommand(response);
				} catch (Exception e) {
					CommandSender.sendCommand(new DeviceInfoCommand (clientId, "failure", e.getMessage()));
				}
    		} else {
    			// Any unrecognised command name, including a null one, is answered with
    			// UnknownCommand instead of being dropped.
    			Command response = new UnknownCommand(clientId);
    			CommandSender.sendCommand(response);
    		}
        	
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }

	@OnWebSocketMessage
    public void handleMessage(InputStream is) {
    	
    }

    @OnWebSocketError
    public void handleError(Throwable error) {
        error.printStackTrace();
    }
  
}
