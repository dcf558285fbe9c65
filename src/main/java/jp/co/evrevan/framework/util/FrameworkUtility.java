package jp.co.evrevan.framework.util;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Text, digest and encoding helpers of the framework.
 */
public class FrameworkUtility {
	private static final Charset UTF8 = Charset.forName("UTF-8");

	public static boolean empty(String s) {
		return s == null || s.length() == 0;
	}

	/**
	 * Lower-case hex, e.g. {0x0a, 0xff} gives "0aff", or "0a ff" when spaced.
	 */
	public static String hexString(byte[] data, boolean spaced) {
		if(data == null) return "";
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < data.length; i++) {
			if(spaced && i > 0) sb.append(' ');
			sb.append(String.format("%02x", data[i] & 0xff));
		}
		return sb.toString();
	}

	public static String hexString_old(byte[] data) {
		return hexString(data, false);
	}

	/**
	 * "1" for true, "0" for false, as the framework API writes flags.
	 */
	public static String booleanToString(boolean b) {
		return b ? "1" : "0";
	}

	public static byte[] digestMD5(byte[] data) {
		return digest("MD5", data);
	}

	public static byte[] digestSHA1(byte[] data) {
		return digest("SHA-1", data);
	}

	public static byte[] digestSHA1(String text) {
		return digestSHA1(text.getBytes(UTF8));
	}

	/**
	 * Hex MD5 of the number's decimal text.
	 */
	public static String digestMD5String(long value) {
		return digestMD5String_old(String.valueOf(value));
	}

	/**
	 * Hex MD5 of the text's UTF-8 bytes.
	 */
	public static String digestMD5String_old(String text) {
		return hexString_old(digestMD5(text.getBytes(UTF8)));
	}

	/**
	 * URL-safe Base64 without padding or line breaks; null gives "".
	 */
	public static String encodeBase64Url(byte[] data) {
		if(data == null) return "";
		return Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
	}

	private static byte[] digest(String algorithm, byte[] data) {
		try {
			return MessageDigest.getInstance(algorithm).digest(data);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
