/*
 * Encrypts and decrypts gateway command text with AES-128 under one process-wide key: encryptAES
 * zero-fills and encrypts, decryptAES reverses it, and callers strip the fill with delTailString.
 */
package com.fenbevel.ceres.whs;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128 framing of the gateway commands: the text is padded with NUL bytes to whole 16-byte
 * blocks and encrypted block by block (ECB, no further padding); delTailString drops the NULs
 * again after decryption.
 */
public class AESUtils {

	public static final int AES_KEY_LENGTH = 16;

	/** Key shared with the gateway before the user sets one (AESKeySetup). */
	public static final String DEFAULT_AES_KEY = "WHS-gateway-key0";

	/**
	 * Read again on every cipher() call, so setAesKey takes effect from the next request on; its
	 * UTF-8 bytes must be a valid AES key length (16 for AES-128) or init throws.
	 */
	private static String mAesKey = DEFAULT_AES_KEY;

	public static void setAesKey(String key) {
		mAesKey = key;
	}

	public static byte[] encryptAES(String text) throws Exception {
		byte[] plain = text.getBytes("UTF-8");
		// Example: a 20-byte text is zero-filled to (20 + 15) / 16 * 16 = 32 bytes; a 16-byte text
		// stays 16, since NoPadding accepts only whole blocks.
		return cipher(Cipher.ENCRYPT_MODE).doFinal(Arrays.copyOf(plain, (plain.length + 15) / 16 * 16));
	}

	public static String decryptAES(byte[] data) {
		try {
			return new String(cipher(Cipher.DECRYPT_MODE).doFinal(data), "UTF-8");
		} catch (Exception e) {
			// Any failure, such as data whose length is not a multiple of 16, gives null instead
			// of an exception, so callers must check for null.
			return null;
		}
	}

	public static String delTailString(String text) {
		int end = text.length();
		while (end > 0 && text.charAt(end - 1) == '\0') {
			end--;
		}
		return text.substring(0, end);
	}

	private static Cipher cipher(int mode) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
		cipher.init(mode, new SecretKeySpec(mAesKey.getBytes("UTF-8"), "AES"));
		return cipher;
	}
}
