/*
 * Thin wrappers that run AES in ECB mode without padding through javax.crypto, mapping every
 * crypto failure to -1.
 */
package com.syrevio.util;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES (ECB, no padding) on whole 16-byte blocks, as the P2P login and packet heads use it. The
 * key is the first keyLen bytes of key, zero-padded or cut to nBits/8 bytes, so a view password
 * of any length serves as a 128-bit key. Returns the bytes written to out, -1 on failure.
 */
public class AESCodec
{
	/** javax.crypto needs no set-up; kept for the callers' start and end. */
	public static void AES_Init() {}

	public static void AES_Deinit() {}

	public static int AES_Encrypt(int nBits, byte[] in, int inLen, byte[] key, int keyLen, byte[] out)
	{
		return crypt(Cipher.ENCRYPT_MODE, nBits, in, inLen, key, keyLen, out);
	}

	public static int AES_Decrypt(int nBits, byte[] in, int inLen, byte[] key, int keyLen, byte[] out)
	{
		return crypt(Cipher.DECRYPT_MODE, nBits, in, inLen, key, keyLen, out);
	}

	private static int crypt(int mode, int nBits, byte[] in, int inLen, byte[] key, int keyLen, byte[] out)
	{
		byte[] k = new byte[nBits / 8];
		// k starts zeroed, so with nBits 128 a 6-byte key fills bytes 0-5 and leaves 10 zeros,
		// while a 20-byte key is cut to its first 16 bytes; keyLen must not exceed key.length.
		System.arraycopy(key, 0, k, 0, Math.min(keyLen, k.length));
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
			cipher.init(mode, new SecretKeySpec(k, "AES"));
			return cipher.doFinal(in, 0, inLen, out, 0);
		} catch (GeneralSecurityException e) {
			// An inLen that is not a multiple of 16, an out array that is too small, or an nBits
			// other than 128, 192 or 256 all end here.
			return -1;
		}
	}
}
