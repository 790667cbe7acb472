package cat.aoc.scanner.bridge.thread;

import cat.aoc.scanner.bridge.items.BinarySendCommand;
import cat.aoc.scanner.bridge.items.ClientAcknowledgeCommand;
import cat.aoc.scanner.bridge.items.Command;
import cat.aoc.scanner.bridge.items.HeartBeatCommand;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.websocket.api.Session;

/**
 * Fil que envia les comandes a la pàgina de cada client, en l'ordre en què s'han enviat
 */
public class CommandSenderAgent extends Thread {

	/**
	 * Idle time after which every client gets a heartbeat, well within the websocket idle timeout
	 * (300 seconds by default).
	 */
	private static final long HEARTBEAT_MILLIS = 30000;

	/**
	 * Unbounded, so sendCommand never blocks; this one thread drains it, which keeps commands in
	 * the order sent.
	 */
	private final BlockingQueue<Command> pendingCommands = new LinkedBlockingQueue<Command>();

	private final Map<String, Session> webSockets = new ConcurrentHashMap<String, Session>();

	public CommandSenderAgent() {
		super("Command sender agent");
		// A daemon, so the endless loop does not keep the JVM alive.
		setDaemon(true);
	}

	public void sendCommand(Command command) {
		pendingCommands.add(command);
	}

	/**
	 * Registers the client's socket and tells the page the clientId it must send in each request.
	 */
	public void addWebSocket(String clientId, Session session) {
		webSockets.put(clientId, session);
		sendCommand(new ClientAcknowledgeCommand(clientId));
	}

	public void removeWebSocket(String clientId) {
		webSockets.remove(clientId);
	}

	@Override
	public void run() {
		while (true) {
			try {
				// Heartbeats go out only after 30 seconds with no command for anyone, so traffic
				// to one client delays them for all.
				Command command = pendingCommands.poll(HEARTBEAT_MILLIS, TimeUnit.MILLISECONDS);
				if (command != null) {
					deliver(command);
				} else {
					for (String clientId : webSockets.keySet()) {
						deliver(new HeartBeatCommand(clientId));
					}
				}
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/**
	 * A command for an unknown or closed client is dropped.
	 */
	private void deliver(Command command) {
		String clientId = command.getClientId();
		// A command without a clientId is dropped too.
		Session session = clientId == null ? null : webSockets.get(clientId);
		if (session == null) {
			return;
		}
		if (!session.isOpen()) {
			// A closed session is removed on the first command for it, even without
			// removeWebSocket.
			webSockets.remove(clientId);
			return;
		}
		try {
			if (command instanceof BinarySendCommand) {
				session.getRemote().sendBytes(((BinarySendCommand) command).getPayload());
			} else {
				session.getRemote().sendString(command.toString());
			}
		} catch (Exception e) {
			System.err.println("No s'ha pogut enviar la comanda '" + command.getCommand() + "' al client " + clientId + ": " + e.getMessage());
		}
	}
}
