/*
 * Checks the transport: the first message is clientAcknowledge, an unknown command gets an
 * "unknown" failure, and after stopClient the bridge sends nothing for 1.5 s.
 */
package cat.aoc.scanner.bridge;

import static cat.aoc.scanner.bridge.BridgeClient.assertCommand;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class TransportTest {

	@Test
	public void pageIsAcknowledgedAnsweredAndDroppedOnStopClient() throws Exception {
		BridgeClient page = new BridgeClient();
		assertEquals("clientAcknowledge", page.acknowledge.get("command"));

		assertCommand("unknown", "failure", page.reply("noSuchCommand"));

		page.send("stopClient");
		page.send("noSuchCommand");
		assertNull(page.poll(1500));
	}
}
