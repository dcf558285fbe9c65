package jp.co.evrevan.framework;

import java.nio.charset.Charset;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC with PKCS5 padding; the key is 16, 24 or 32 bytes, the IV 16 bytes.
 */
public class CryptoAES {
	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

	/**
	 * @return the plain data, or null when the key, IV or data do not fit
	 */
	public static byte[] decryptoData(byte[] data, byte[] key, byte[] iv) {
		return crypt(Cipher.DECRYPT_MODE, data, key, iv);
	}

	/**
	 * @param key the key text, used as its UTF-8 bytes
	 * @return the encrypted data, or null when the key or IV do not fit
	 */
	public static byte[] encryptoData(byte[] data, String key, byte[] iv) {
		return crypt(Cipher.ENCRYPT_MODE, data, key == null ? null : key.getBytes(Charset.forName("UTF-8")), iv);
	}

	public static byte[] generateIV() {
		byte[] iv = new byte[16];
		new SecureRandom().nextBytes(iv);
		return iv;
	}

	private static byte[] crypt(int mode, byte[] data, byte[] key, byte[] iv) {
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
			return cipher.doFinal(data);
		} catch (Exception e) {
			DLog.error("AES failed: " + e);
			return null;
		}
	}
}
