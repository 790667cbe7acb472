/*
 * End-to-end scanning tests run through a BridgeClient against the in-process bridge. They cover
 * device listing, feeder and flatbed scans with their page sizes, refusal of bad settings and of a
 * second scan, stopping, page failures, and forced device types. A scan is expected to answer in a
 * set order: the scanDocument reply, scanProgress messages, then for each sheet a pageReady text
 * followed by its image bytes, and finally emptyFeeder.
 */
package cat.aoc.scanner.bridge;

import static cat.aoc.scanner.bridge.BridgeClient.assertCommand;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cat.aoc.scanner.bridge.service.IScanService;
import cat.aoc.scanner.bridge.service.ScanServiceFactory;
import cat.aoc.scanner.bridge.util.ConfigurationUtils;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.simple.JSONObject;
import org.junit.Test;

public class ScanTest {

	/**
	 * The single scanner's name, which is also the folder name the failure test creates.
	 */
	private static final String SCANNER = "Escaner de proves";

	/**
	 * Reads a page: pageReady then its JPEG.
	 */
	private static BufferedImage nextPage(BridgeClient page) throws Exception {
		assertEquals("pageReady", ((JSONObject) page.nextAfterProgress()).get("command"));
		// ImageIO.read gives null for bytes it cannot decode, so a bad image fails at the size
		// checks.
		return ImageIO.read(new ByteArrayInputStream((byte[]) page.next()));
	}

	private static void assertEmptyFeeder(Object message) {
		assertEquals("emptyFeeder", ((JSONObject) message).get("command"));
	}

	@Test
	public void requestDeviceInfoListsTheScanners() throws Exception {
		JSONObject reply = new BridgeClient().reply("requestDeviceInfo");
		assertCommand("requestDeviceInfo", "success", reply);
		Map<String, Map<String, String>> devices = (Map<String, Map<String, String>>) reply.get("deviceInfo");
		// Exactly one device: the default scanner folder must hold a single sub-folder.
		assertEquals(1, devices.size());
		Map<String, String> device = devices.values().iterator().next();
		assertEquals(SCANNER, device.get("name"));
		// The bridge starts on the feeder unit; the flatbed test puts it back in its finally
		// block.
		assertEquals(device.get("feeder"), device.get("currentUnit"));
	}

	@Test
	public void feederScanSendsEverySheetAtTheAskedSize() throws Exception {
		BridgeClient page = new BridgeClient();
		// A3 at 100 dpi; 420 mm at 100 dpi is about 1654 pixels, the height asserted below.
		assertCommand("scanDocument", "success", page.reply("scanDocument", "resolution", 100, "format", "A3"));
		assertEquals("scanProgress", ((JSONObject) page.next()).get("command"));
		// The feeder yields two sheets before reporting emptyFeeder.
		for (int sheet = 0; sheet < 2; sheet++) {
			BufferedImage image = nextPage(page);
			assertEquals(1170, image.getWidth());
			assertEquals(1654, image.getHeight());
		}
		assertEmptyFeeder(page.nextAfterProgress());
	}

	@Test
	public void flatbedScanSendsOnePage() throws Exception {
		// Same singleton the in-process bridge uses, so changing its active device changes what
		// the bridge scans.
		IScanService service = ScanServiceFactory.getInstance();
		Map<String, String> device = service.getCurrentlyActiveDevice();
		// as the tray menu's flatbed item does
		device.put("currentUnit", device.get("flatbed"));
		service.setCurrentlyActiveDevice(device);
		try {
			BridgeClient page = new BridgeClient();
			assertCommand("scanDocument", "success", page.reply("scanDocument", "resolution", 200, "format", "A4"));
			// A4 is 210 mm wide, and 210 / 25.4 × 200 dpi is about 1654 pixels.
			assertEquals(1654, nextPage(page).getWidth());
			assertEmptyFeeder(page.nextAfterProgress());
		} finally {
			// Puts the feeder unit back for the tests that follow.
			device.put("currentUnit", device.get("feeder"));
		}
	}

	@Test
	public void scanDocumentRefusesWrongSettingsAndASecondScan() throws Exception {
		BridgeClient page = new BridgeClient();
		// 150 dpi is refused; the message lists the accepted resolutions.
		JSONObject reply = page.reply("scanDocument", "resolution", 150);
		assertCommand("scanDocument", "failure", reply);
		assertTrue(((String) reply.get("message")).contains("100dpi, 200dpi o 300dpi"));
		reply = page.reply("scanDocument", "format", "A5");
		assertCommand("scanDocument", "failure", reply);
		assertTrue(((String) reply.get("message")).contains("A4 i A3"));

		assertCommand("scanDocument", "success", page.reply("scanDocument", "resolution", 100));
		assertEquals("scanProgress", ((JSONObject) page.next()).get("command"));
		// Sent while the first scan runs, so its failure reply can arrive among progress messages;
		// the first scan still delivers both sheets.
		page.send("scanDocument");
		Object message = page.nextAfterProgress();
		assertCommand("scanDocument", "failure", message);
		assertEquals("Escaneig en curs", ((JSONObject) message).get("message"));
		nextPage(page);
		nextPage(page);
		assertEmptyFeeder(page.nextAfterProgress());
	}

	@Test
	public void scanDocumentStopEndsTheRunningScan() throws Exception {
		BridgeClient page = new BridgeClient();
		page.reply("scanDocument", "resolution", 100);
		assertEquals("scanProgress", ((JSONObject) page.next()).get("command"));
		// The stop reply is named stopScanDocument, not scanDocumentStop.
		page.send("scanDocumentStop");
		assertCommand("stopScanDocument", "success", page.nextAfterProgress());
		Object after;
		// Ends at the first 2.5-second silence; any message before that must be progress, proving
		// no page follows the stop.
		while ((after = page.poll(2500)) != null) {
			assertEquals("scanProgress", ((JSONObject) after).get("command"));
		}

		// With nothing running, a second stop fails.
		JSONObject reply = page.reply("scanDocumentStop");
		assertCommand("stopScanDocument", "failure", reply);
		assertEquals("No hi ha cap escaneig en curs", reply.get("message"));
		// as when the scan ends between the bridge's check and the stop
		try {
			// Covers a scan that ends between the bridge's check and the stop: the service itself
			// throws IllegalStateException with the same message.
			ScanServiceFactory.getInstance().stopScanDocument();
			fail();
		} catch (IllegalStateException e) {
			assertEquals("No hi ha cap escaneig en curs", e.getMessage());
		}
	}

	@Test
	public void pageFailureReportsNoScannerAndAnUnreadableSheet() throws Exception {
		BridgeClient page = new BridgeClient();
		// An empty folder, so Manager lists no scanner.
		File scanners = Files.createTempDirectory("scanners").toFile();
		// Manager reads this property on every listing, so the running bridge sees it at once.
		System.setProperty("scanner.standin.dir", scanners.getPath());
		try {
			page.send("scanDocument");
			// Skips the scanDocument reply and anything else sent before the failure.
			JSONObject failure = page.next("pageFailure");
			assertCommand("pageFailure", "failure", failure);
			assertEquals("No hi ha cap scanner connectat", failure.get("message"));

			File scanner = new File(scanners, SCANNER);
			scanner.mkdir();
			// A scanner folder whose only sheet is not an image; the failure message must name the
			// file.
			Files.write(new File(scanner, "full1.png").toPath(), "not an image".getBytes());
			page.send("scanDocument");
			failure = page.next("pageFailure");
			assertCommand("pageFailure", "failure", failure);
			assertTrue(((String) failure.get("message")).contains("full1.png"));
		} finally {
			// Cleared so later tests list the default scanners again.
			System.clearProperty("scanner.standin.dir");
		}
	}

	@Test
	public void deviceTypesAreReadFromTheWorkingDirectory() throws Exception {
		File workingDirectory = Files.createTempDirectory("bridge").toFile();
		Files.write(new File(workingDirectory, "device_types.ini").toPath(), "Escaner de proves*\n".getBytes());
		String userDir = System.getProperty("user.dir");
		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// Redirects user.dir so device_types.ini is read from the temp folder, and captures
		// System.err for the log line; both are restored even when the call fails.
		System.setProperty("user.dir", workingDirectory.getPath());
		System.setErr(new PrintStream(log, true, "UTF-8"));
		try {
			ConfigurationUtils.addExplicitScannerDeviceTypes();
		} finally {
			System.setErr(err);
			System.setProperty("user.dir", userDir);
		}
		assertTrue(log.toString("UTF-8").contains("Forçant el tipus de dispositiu a 'Scanner' per a 'Escaner de proves*'"));
	}
}
