package cat.aoc.scanner.bridge.signature.rsa;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Accés als certificats de signatura de l'usuari (magatzem Windows-MY) i instal·lació del
 * certificat de la CA de l'aplicació nativa al magatzem arrel (Windows-ROOT).
 */
public class KeyStoreService {

	private static final String PERSONAL_STORE = "Windows-MY";
	private static final String ROOT_STORE = "Windows-ROOT";

	/**
	 * The project CA certificate, shipped beside the TLS keystore.
	 */
	private static final String CA_CERTIFICATE = "ca.crt";
	private static final String CA_ALIAS = "scanner-bridge-ca";

	/**
	 * Password of the PKCS12 file that stands in for the root store.
	 */
	private static final char[] TRUSTSTORE_PASSWORD = new char[0];

	private static KeyStoreService _instance = null;

	/**
	 * Null until first use; if the first open fails it stays null and the next use tries again.
	 */
	private KeyStore keyStore = null;

	public static synchronized KeyStoreService getInstance() {
		if (_instance == null) {
			_instance = new KeyStoreService();
		}
		return _instance;
	}

	/**
	 * Opens the personal store again, with a new reference to the cryptographic device.
	 */
	public synchronized void reload() throws Exception {
		// The certificates of the keystore.file stand-in read without a password
		keyStore = open(PERSONAL_STORE, System.getProperty("keystore.file"), null);
	}

	/**
	 * The store is opened when first used, so getInstance never fails.
	 */
	private synchronized KeyStore keyStore() throws Exception {
		if (keyStore == null) {
			reload();
		}
		return keyStore;
	}

	/**
	 * Opens the Windows store of that type or, when the setting names a file, the PKCS12 file that
	 * stands in for it; a missing file gives an empty store.
	 */
	private static KeyStore open(String windowsStore, String file, char[] password) throws Exception {
		// Without a file this is the Windows store itself, which exists only on Windows; any file
		// is read as PKCS12 whatever its name.
		KeyStore store = KeyStore.getInstance(file == null ? windowsStore : "PKCS12");
		if (file != null && new File(file).exists()) {
			try (InputStream in = new FileInputStream(file)) {
				store.load(in, password);
			}
		} else {
			// Loading with null gives an empty store; for the Windows stores it reads the system's
			// entries instead.
			store.load(null, null);
		}
		return store;
	}

	/**
	 * @return the id of each entry with a private key, and as its label the certificate's subject
	 */
	public Map<String, String> aliases() throws Exception {
		KeyStore store = keyStore();
		Map<String, String> aliases = new LinkedHashMap<String, String>();
		// Only entries with a private key can sign, so trusted certificates are left out; the map
		// keeps the store's own order.
		for (String alias : Collections.list(store.aliases())) {
			if (store.isKeyEntry(alias)) {
				X509Certificate certificate = (X509Certificate) store.getCertificate(alias);
				aliases.put(alias, certificate.getSubjectX500Principal().getName());
			}
		}
		return aliases;
	}

	/**
	 * @return the chain of that entry, or null for an unknown id
	 */
	public Certificate[] getCertificateChainById(String id) throws Exception {
		return keyStore().getCertificateChain(id);
	}

	/**
	 * Returns null for an unknown id; pin must not be null unless the store is Windows-MY.
	 */
	public Key getPrivateKeyById(String id, String pin) throws Exception {
		KeyStore store = keyStore();
		// Windows-MY ignores the PIN: the card asks for its own
		return store.getKey(id, PERSONAL_STORE.equals(store.getType()) ? null : pin.toCharArray());
	}

	public String getKeyStoreType() throws Exception {
		return keyStore().getType();
	}

	/**
	 * Adds the project CA certificate to the root store when it is not there already. Like the
	 * other start-up checks it only reports a failure, and the bridge starts either way.
	 */
	public void installCACertificateIfNeeded() {
		System.err.println("Verificant si el certificat de la CA de l'aplicació nativa consta al magatzem arrel");
		try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(CA_CERTIFICATE)) {
			Certificate caCertificate = CertificateFactory.getInstance("X.509").generateCertificate(in);
			String file = System.getProperty("truststore.file");
			KeyStore root = open(ROOT_STORE, file, TRUSTSTORE_PASSWORD);
			// This compares certificates, not aliases, so the CA under any alias counts as present
			// and nothing is written.
			if (root.getCertificateAlias(caCertificate) != null) {
				System.err.println("   El certificat ja consta al magatzem arrel");
				return;
			}
			// Windows-ROOT keeps the entry as soon as it is set; the stand-in file is written
			root.setCertificateEntry(CA_ALIAS, caCertificate);
			// Only the file needs writing; it is rewritten whole with the empty password, which is
			// what later opens expect.
			if (file != null) {
				try (OutputStream out = new FileOutputStream(file)) {
					root.store(out, TRUSTSTORE_PASSWORD);
				}
			}
			System.err.println("   Certificat afegit al magatzem arrel");
		} catch (Exception e) {
			System.err.println("   No s'ha pogut afegir el certificat al magatzem arrel. (motiu=" + e.getMessage() + ")");
		}
	}
}
