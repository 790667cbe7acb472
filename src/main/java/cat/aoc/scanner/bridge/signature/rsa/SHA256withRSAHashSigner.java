package cat.aoc.scanner.bridge.signature.rsa;

import java.security.PrivateKey;
import java.security.Signature;

/**
 * Signatura RSA PKCS#1 v1.5 d'un resum SHA-256 ja calculat
 */
public class SHA256withRSAHashSigner {

	/**
	 * DER prefix of the DigestInfo of a SHA-256 hash (RFC 8017, section 9.2, note 1).
	 */
	private static final byte[] SHA256_DIGEST_INFO_PREFIX = new byte[] {
		0x30, 0x31, 0x30, 0x0d, 0x06, 0x09, 0x60, (byte) 0x86, 0x48, 0x01, 0x65, 0x03, 0x04, 0x02, 0x01, 0x05, 0x00, 0x04, 0x20
	};

	/**
	 * The signature verifies with SHA256withRSA over the data that was hashed.
	 */
	public static byte[] signSha256Hash(byte[] hash, String keyStoreType, PrivateKey privateKey) throws Exception {
		Signature signature;
		byte[] signedData;
		// Only the exact type Windows-MY takes the card path; any other type, a PKCS12 file
		// included, gets the DigestInfo built here.
		if ("Windows-MY".equals(keyStoreType)) {
			// The key is on the card: SunMSCAPI's NONEwithRSA takes the bare hash and adds the
			// DigestInfo of the algorithm that its length names
			signature = Signature.getInstance("NONEwithRSA", "SunMSCAPI");
			signedData = hash;
		} else {
			signature = Signature.getInstance("NONEwithRSA");
			// NONEwithRSA signs its input as given, so the prefix must come first and the hash
			// straight after it.
			signedData = new byte[SHA256_DIGEST_INFO_PREFIX.length + hash.length];
			System.arraycopy(SHA256_DIGEST_INFO_PREFIX, 0, signedData, 0, SHA256_DIGEST_INFO_PREFIX.length);
			System.arraycopy(hash, 0, signedData, SHA256_DIGEST_INFO_PREFIX.length, hash.length);
		}
		signature.initSign(privateKey);
		signature.update(signedData);
		return signature.sign();
	}
}
