package org.alrinex.spark;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.spark.util.log.Log;

/**
 * Static XML, Base64 and encryption helpers. No method throws a checked exception;
 * each returns null on any failure. Base64 is Smack's, without line breaks; strings
 * are encoded as UTF-8.
 *
 * Public-key blobs (shared with the servers, which must use the same format):
 * a fresh AES-128 key encrypts the UTF-8 text with AES/CBC/PKCS5Padding and a random
 * 16-byte IV; the AES key is wrapped with RSA/ECB/PKCS1Padding under the public key;
 * the blob is Base64( 2-byte big-endian length of the wrapped key | wrapped key | IV | ciphertext ).
 *
 * DES blobs (read only by this client): DES/ECB/PKCS5Padding with the first 8 bytes of
 * the key material (at least 8 bytes), Base64 out. The decrypt side takes the key
 * material as a Base64 string.
 */
public final class EncodingUtils {

	/**
	 * One generator serves both AES key generation and IVs, so every call draws fresh key and IV
	 * bytes.
	 */
	private static final SecureRandom M_Random = new SecureRandom();

	private EncodingUtils() {
	}

	// Parse XML text and return its root element, or null if it is empty or ill-formed

	public static Element buildElement(String xml) {

		if (xml == null || xml.isEmpty()) {

			return null;
		}
		try {
			return DocumentHelper.parseText(xml).getRootElement();

		} catch (DocumentException de) {
			Log.error("XML parse error: " + de.getMessage());
		}
		return null;
	}

	// Encrypt a string of any length for the holder of the private key matching pubKey

	public static String makeBase64PubkeyEncStr(String plain, PublicKey pubKey) {

		if (plain == null || pubKey == null) {

			return null;
		}
		try {
			KeyGenerator kg = KeyGenerator.getInstance("AES");
			// The 128-bit key is 16 raw bytes, so it fits in one PKCS#1 RSA block of any usual key
			// size.
			kg.init(128, M_Random);
			SecretKey aesKey = kg.generateKey();

			Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			rsa.init(Cipher.ENCRYPT_MODE, pubKey);
			byte[] wrapped = rsa.doFinal(aesKey.getEncoded());

			// The reader always takes exactly 16 bytes after the wrapped key, so the IV length
			// must stay at the AES block size.
			byte[] iv = new byte[16];
			M_Random.nextBytes(iv);
			Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
			aes.init(Cipher.ENCRYPT_MODE, aesKey, new IvParameterSpec(iv));
			byte[] enc = aes.doFinal(plain.getBytes(StandardCharsets.UTF_8));

			// For example, a 2048-bit RSA key and a 5-byte plain text give 2 + 256 + 16 + 16 = 290
			// bytes before Base64.
			ByteBuffer buf = ByteBuffer.allocate(2 + wrapped.length + iv.length + enc.length);
			// The length is written as a short and read back unsigned, so wrapped keys up to 65535
			// bytes round-trip.
			buf.putShort((short)wrapped.length).put(wrapped).put(iv).put(enc);
			return StringUtils.encodeBase64(buf.array(), false);

		} catch (Exception e) {
			Log.error("Public key encryption failed", e);
		}
		return null;
	}

	// Inverse of makeBase64PubkeyEncStr; null if the blob is not one or the key is wrong

	public static String getStrFromBase64PubkeyEnc(String b64, PrivateKey privKey) {

		if (b64 == null || b64.isEmpty() || privKey == null) {

			return null;
		}
		try {
			ByteBuffer buf = ByteBuffer.wrap(StringUtils.decodeBase64(b64));
			// The & 0xFFFF keeps prefixes of 32768 to 65535 from going negative. A blob too short
			// for its parts throws BufferUnderflowException, which is caught below and gives null.
			byte[] wrapped = new byte[buf.getShort() & 0xFFFF];
			buf.get(wrapped);
			byte[] iv = new byte[16];
			buf.get(iv);
			byte[] enc = new byte[buf.remaining()];
			buf.get(enc);

			Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			rsa.init(Cipher.DECRYPT_MODE, privKey);
			// The unwrapped bytes become the AES key as they are. A wrong private key normally
			// fails here on padding, or in the final AES doFinal.
			SecretKeySpec aesKey = new SecretKeySpec(rsa.doFinal(wrapped), "AES");

			Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
			aes.init(Cipher.DECRYPT_MODE, aesKey, new IvParameterSpec(iv));
			return new String(aes.doFinal(enc), StandardCharsets.UTF_8);

		} catch (Exception e) {
			// Callers probe with blobs that may be cleartext, so this is not an error
			Log.debug("Public key decryption failed: " + e);
		}
		return null;
	}

	// Base64 of an X.509 SubjectPublicKeyInfo to an RSA public key

	public static PublicKey getPubkeyFromBase64Str(String b64) {

		try {
			byte[] der = StringUtils.decodeBase64(b64);
			return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der));

		} catch (Exception e) {
			Log.error("Unable to decode public key", e);
		}
		return null;
	}

	// Base64 of a DER X.509 certificate to a certificate

	public static X509Certificate getCertFromBase64Str(String b64) {

		try {
			byte[] der = StringUtils.decodeBase64(b64);
			return (X509Certificate)CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(der));

		} catch (Exception e) {
			Log.error("Unable to decode certificate", e);
		}
		return null;
	}

	// DES-encrypt plain with the first 8 bytes of key

	public static String makeBase64DESkeyEncStr(String plain, byte[] key) {

		try {
			Cipher des = getDESCipher(Cipher.ENCRYPT_MODE, key);
			return StringUtils.encodeBase64(
				des.doFinal(plain.getBytes(StandardCharsets.UTF_8)), false);

		} catch (Exception e) {
			Log.error("DES encryption failed", e);
		}
		return null;
	}

	// Inverse of makeBase64DESkeyEncStr; b64Key is the Base64 of the key bytes

	public static String getStrFromBase64DESEnc(String b64, String b64Key) {

		try {
			Cipher des = getDESCipher(Cipher.DECRYPT_MODE, StringUtils.decodeBase64(b64Key));
			return new String(des.doFinal(StringUtils.decodeBase64(b64)), StandardCharsets.UTF_8);

		} catch (Exception e) {
			Log.error("DES decryption failed", e);
		}
		return null;
	}

	// Trimmed text of a required, non-empty child element

	static String getText(Element parent, String name) throws DocumentException {

		Element elt = parent.element(name);
		// A missing element is treated as empty, so both cases throw the same exception.
		String text = (elt == null) ? "" : elt.getTextTrim();
		if (text.isEmpty()) {

			throw new DocumentException("Missing or empty <" + name + "/> in " + parent.getName());
		}
		return text;
	}

	// The raw text before a record's last "<signature", which must be its last element

	static String getSignedText(String xmlRep, Element root) throws DocumentException {

		List<?> elts = root.elements();
		// The raw text is searched because the parsed tree cannot give back the exact characters
		// that were signed. The tree check makes sure the last "<signature" really starts the
		// final element.
		int sigIdx = xmlRep.lastIndexOf("<signature");
		if (elts.isEmpty() || sigIdx < 0
			|| !((Element)elts.get(elts.size() - 1)).getName().equals("signature")) {

			throw new DocumentException("<signature/> must be the last element of " + root.getName());
		}
		return xmlRep.substring(0, sigIdx);
	}

	// Check a SHA1withRSA Base64 signature over text; false on any error

	static boolean verifySig(String text, String b64Sig, PublicKey pubKey) {

		try {
			Signature vSig = Signature.getInstance("SHA1withRSA");
			vSig.initVerify(pubKey);
			vSig.update(text.getBytes());
			return vSig.verify(StringUtils.decodeBase64(b64Sig));

		} catch (Exception e) {
			Log.error("Unable to validate signature", e);
		}
		return false;
	}

	private static Cipher getDESCipher(int mode, byte[] key) throws Exception {

		// DESKeySpec uses the first 8 bytes of key. A shorter array throws InvalidKeyException,
		// which the public callers turn into null.
		SecretKey desKey = SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key));
		Cipher des = Cipher.getInstance("DES/ECB/PKCS5Padding");
		des.init(mode, desKey);
		return des;
	}
}
