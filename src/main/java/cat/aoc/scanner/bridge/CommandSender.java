/*
 * Routes outgoing commands and websocket registration through one CommandSenderAgent, which is
 * created and started once when the class is first loaded. Each static method forwards to that
 * agent. Only sendCommand is serialized by the class lock, so concurrent sends reach the agent one
 * at a time.
 */
package cat.aoc.scanner.bridge;

import cat.aoc.scanner.bridge.items.Command;
import cat.aoc.scanner.bridge.thread.CommandSenderAgent;

import org.eclipse.jetty.websocket.api.Session;

public class CommandSender {

	private static final CommandSenderAgent senderAgent;

	static {
		senderAgent = new CommandSenderAgent();
		senderAgent.start();
	}

	public static synchronized void sendCommand (final Command command) {
		if (senderAgent != null) {
			senderAgent.sendCommand(command);
		}
	}
	
	public static void addWebSocket(String clientId, Session session) {
		if (senderAgent != null) {
			senderAgent.addWebSocket(clientId, session);
		}
	}

	public static void removeWebSocket(String clientId) {
		if (senderAgent != null) {
			senderAgent.removeWebSocket(clientId);
		}		
	}

}
