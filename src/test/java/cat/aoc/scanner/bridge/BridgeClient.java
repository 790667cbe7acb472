/*
 * A browser page stood up for the tests. The first instance in the JVM starts the bridge, and
 * every instance opens a wss connection that trusts only the project CA, then reads the
 * clientAcknowledge message to learn its clientId. Text frames are joined until the last fragment,
 * parsed as JSON and queued. Binary frames are queued as byte arrays, heartbeats are dropped, and
 * a parse failure is queued as its exception. The test thread then works through send, reply, next
 * and poll, all taken from that one queue in the order the messages arrived.
 */
package cat.aoc.scanner.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * A page connected to the bridge that ScannerBridge.main starts, over wss at the host name the
 * bridge expects (stubs/hosts) and trusting the project's CA.
 */
public class BridgeClient implements WebSocket.Listener {

	/**
	 * Given to the bridge as truststore.file, so KeyStoreService writes the CA certificate into
	 * this PKCS12 file instead of Windows-ROOT; SignatureTest reads it back.
	 */
	static final File ROOT_STORE = new File("target/root-store.p12");

	/**
	 * Guarded by the synchronized startBridge, so every BridgeClient in the JVM shares one bridge.
	 */
	private static boolean started = false;

	/**
	 * Holds a JSONObject, a byte[] or an Exception; the HttpClient listener thread fills it and
	 * the test thread drains it.
	 */
	private final BlockingQueue<Object> received = new LinkedBlockingQueue<Object>();
	/**
	 * Fragment buffers touched only from the listener callbacks and emptied after each last
	 * fragment.
	 */
	private final StringBuilder text = new StringBuilder();
	private final ByteArrayOutputStream binary = new ByteArrayOutputStream();
	private final WebSocket socket;

	final JSONObject acknowledge;
	final String clientId;

	/**
	 * Starts the bridge once, with the stand-ins the README start names.
	 */
	private static synchronized void startBridge() {
		if (!started) {
			// Starts each run with no root-store file, so the single-entry count in SignatureTest
			// counts only this run's install.
			ROOT_STORE.delete();
			// Set before main runs, because KeyStoreService.open switches from the Windows stores
			// to PKCS12 files when these properties are present.
			System.setProperty("keystore.file", "stubs/personal.p12");
			System.setProperty("truststore.file", ROOT_STORE.getPath());
			// A daemon thread lets the test thread go on to connect, and it does not keep the JVM
			// alive after the tests end.
			Thread bridge = new Thread(() -> {
				try {
					ScannerBridge.main(new String[0]);
				} catch (Exception e) {
					e.printStackTrace();
				}
			});
			bridge.setDaemon(true);
			bridge.start();
			// Set once the thread starts, not once the bridge is listening; the constructor's
			// retry loop covers the start-up time.
			started = true;
		}
	}

	BridgeClient() throws Exception {
		startBridge();
		// An in-memory store holding only /ca.crt, so the TLS handshake succeeds only if the
		// bridge presents a chain to that CA.
		KeyStore trusted = KeyStore.getInstance("PKCS12");
		trusted.load(null, null);
		trusted.setCertificateEntry("ca", CertificateFactory.getInstance("X.509").generateCertificate(getClass().getResourceAsStream("/ca.crt")));
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(trusted);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(null, trust.getTrustManagers(), null);
		HttpClient http = HttpClient.newBuilder().sslContext(ssl).build();
		WebSocket connected = null;
		// Up to 51 attempts (0 to 50), 200 ms apart, each waiting at most 10 s; a failure on
		// attempt 50 is rethrown.
		for (int attempt = 0; connected == null; attempt++) {
			try {
				connected = http.newWebSocketBuilder().buildAsync(URI.create("wss://scanner-host.example:7001/ctrl"), this).get(10, TimeUnit.SECONDS);
			} catch (Exception e) {
				// the bridge may still be starting
				if (attempt == 50) {
					throw e;
				}
				Thread.sleep(200);
			}
		}
		socket = connected;
		// The acknowledge must be the first message, since CommandSenderAgent.addWebSocket queues
		// it when the socket registers; a queued parse exception would fail this cast.
		acknowledge = (JSONObject) next();
		clientId = (String) acknowledge.get("clientId");
	}

	/**
	 * Arguments come in key, value pairs, and an odd count throws ArrayIndexOutOfBoundsException.
	 * A pair whose key is clientId or command overwrites the value set here, and join blocks until
	 * the frame is sent.
	 */
	void send(String command, Object... keysAndValues) {
		JSONObject request = new JSONObject();
		request.put("clientId", clientId);
		request.put("command", command);
		for (int i = 0; i < keysAndValues.length; i += 2) {
			request.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		socket.sendText(request.toJSONString(), true).join();
	}

	/**
	 * Assumes the reply is the next queued message; where another message may come first, tests
	 * use next(command).
	 */
	JSONObject reply(String command, Object... keysAndValues) throws Exception {
		send(command, keysAndValues);
		return (JSONObject) next();
	}

	/**
	 * @return the next text message as JSON, or a binary message as bytes, or null after that time
	 */
	Object poll(long millis) throws Exception {
		return received.poll(millis, TimeUnit.MILLISECONDS);
	}

	/**
	 * Fails the test after 10 s with no message.
	 */
	Object next() throws Exception {
		Object message = poll(10000);
		assertNotNull("no message from the bridge", message);
		return message;
	}

	/**
	 * Skips the messages before that command, such as a reply sent after the job's first message.
	 */
	JSONObject next(String command) throws Exception {
		Object message = next();
		// Each skipped message waits up to 10 s, so a command that never arrives fails at the
		// first 10-second gap.
		while (!(message instanceof JSONObject) || !command.equals(((JSONObject) message).get("command"))) {
			message = next();
		}
		return (JSONObject) message;
	}

	/**
	 * Skips the progress messages of a scan.
	 */
	Object nextAfterProgress() throws Exception {
		Object message = next();
		// Returns the first message that is not scanProgress, which may be a byte array.
		while (message instanceof JSONObject && "scanProgress".equals(((JSONObject) message).get("command"))) {
			message = next();
		}
		return message;
	}

	static void assertCommand(String command, String result, Object message) {
		assertEquals(command, ((JSONObject) message).get("command"));
		assertEquals(result, ((JSONObject) message).get("result"));
	}

	@Override
	public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
		text.append(data);
		if (last) {
			try {
				JSONObject message = (JSONObject) new JSONParser().parse(text.toString());
				// Dropping heartbeats, which CommandSenderAgent sends after 30 s idle, keeps them
				// out of counts and polls.
				if (!"heartbeat".equals(message.get("command"))) {
					received.add(message);
				}
			} catch (Exception e) {
				// Queuing the exception makes the test fail at the next cast instead of waiting
				// out its timeout.
				received.add(e);
			}
			text.setLength(0);
		}
		// The java.net.http WebSocket delivers no further message until one is requested.
		webSocket.request(1);
		// A null stage tells the WebSocket it may reclaim the data as soon as the method returns.
		return null;
	}

	@Override
	public CompletionStage<?> onBinary(WebSocket webSocket, ByteBuffer data, boolean last) {
		// Copied out because the buffer may be reused once the method returns.
		byte[] part = new byte[data.remaining()];
		data.get(part);
		binary.write(part, 0, part.length);
		if (last) {
			received.add(binary.toByteArray());
			binary.reset();
		}
		webSocket.request(1);
		return null;
	}
}
