/*
 * Signing tests run through BridgeClient against the PKCS12 personal store that BridgeClient names
 * in keystore.file. They cover listing the aliases with their subjects, selecting a chain, signing
 * a SHA-256 hash, and the root-store install. A selection allows one signHash: a second signHash
 * without selecting again fails on the alias.
 */
package cat.aoc.scanner.bridge;

import static cat.aoc.scanner.bridge.BridgeClient.assertCommand;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cat.aoc.scanner.bridge.signature.rsa.KeyStoreService;
import cat.aoc.scanner.bridge.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;
import org.junit.Test;

public class SignatureTest {

	private static X509Certificate certificate(String base64) throws Exception {
		// The bridge sends each certificate as standard Base64 of its DER encoding.
		return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(Base64.decode(base64)));
	}

	@Test
	public void requestSigningCertificateListsTheStoreCertificates() throws Exception {
		JSONObject reply = new BridgeClient().reply("requestSigningCertificate");
		assertCommand("selectSigningCertificate", "success", reply);
		Map<String, String> aliases = (Map<String, String>) reply.get("aliases");
		// KeyStoreService.aliases keeps only key entries, and the store holds two.
		assertEquals(2, aliases.size());
		assertTrue(aliases.get("signant1").contains("CN=Signant de proves 1"));
		assertTrue(aliases.get("signant2").contains("CN=Signant de proves 2"));
	}

	@Test
	public void selectSigningCertificateGivesTheChainOrFails() throws Exception {
		BridgeClient page = new BridgeClient();
		JSONObject reply = page.reply("selectSigningCertificate", "aliasId", "signant2");
		assertCommand("signingCertificateSelection", "success", reply);
		List<String> chain = (List<String>) reply.get("certificate_chain");
		// The stored chain for this alias has a single certificate.
		assertEquals(1, chain.size());
		assertTrue(certificate(chain.get(0)).getSubjectX500Principal().getName().contains("CN=Signant de proves 2"));

		reply = page.reply("selectSigningCertificate");
		assertCommand("signingCertificateSelection", "failure", reply);
		// The message is compared exactly as the bridge sends it.
		assertEquals("El \ufffdlies \ufffds obligatori", reply.get("message"));

		reply = page.reply("selectSigningCertificate", "aliasId", "noSuchAlias");
		assertCommand("signingCertificateSelection", "failure", reply);
		// An unknown alias gives a null chain from KeyStoreService, which the bridge reports as a
		// failure.
		assertTrue(((String) reply.get("message")).startsWith("No s'ha pogut recuperar cap certificate"));
	}

	@Test
	public void signHashSignsOnceForEachSelection() throws Exception {
		BridgeClient page = new BridgeClient();
		byte[] data = "Document a signar".getBytes("UTF-8");
		// The hash is computed here; only the digest goes to the bridge.
		String digestValue = Base64.encodeUrlUnsafe(MessageDigest.getInstance("SHA-256").digest(data));
		List<String> chain = (List<String>) page.reply("selectSigningCertificate", "aliasId", "signant1").get("certificate_chain");

		JSONObject reply = page.reply("signHash", "digestValue", digestValue);
		assertCommand("signatureValue", "success", reply);
		// Checking with SHA256withRSA over the original data confirms that signing the bare hash
		// built the same PKCS#1 v1.5 DigestInfo a full SHA256withRSA signature would.
		Signature verifier = Signature.getInstance("SHA256withRSA");
		verifier.initVerify(certificate(chain.get(0)).getPublicKey());
		verifier.update(data);
		assertTrue(verifier.verify(Base64.decode((String) reply.get("signature_value"))));

		// The first signHash used up the selection, so the alias is reported missing.
		reply = page.reply("signHash", "digestValue", digestValue);
		assertCommand("signatureValue", "failure", reply);
		assertEquals("El aliasId \ufffds obligatori", reply.get("message"));

		// Selecting again makes the next failure be about the missing digest alone.
		page.reply("selectSigningCertificate", "aliasId", "signant1");
		reply = page.reply("signHash");
		assertCommand("signatureValue", "failure", reply);
		assertEquals("El digestValue \ufffds obligatori", reply.get("message"));
	}

	@Test
	public void caCertificateIsAddedToTheRootStoreOnce() throws Exception {
		// Starting the bridge and installing again must leave exactly one CA entry in the file,
		// however many times the install runs.
		new BridgeClient();
		KeyStoreService.getInstance().installCACertificateIfNeeded();

		KeyStore root = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(BridgeClient.ROOT_STORE)) {
			root.load(in, new char[0]);
		}
		// A second install that wrote another alias would make this 2.
		assertEquals(1, root.size());
		assertTrue(root.getCertificateAlias(CertificateFactory.getInstance("X.509").generateCertificate(getClass().getResourceAsStream("/ca.crt"))) != null);
	}
}
