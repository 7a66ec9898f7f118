/*
 * Checks that AESUtils pads text to whole 16-byte blocks, that decryption keeps the padding until
 * delTailString drops the trailing zeros, and that 5 bytes decrypt to null.
 */
package com.fenbevel.ceres.whs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class AESUtilsTest {

	@Test
	public void framesWholeBlocksAndTheTailRuleGivesTheTextBack() throws Exception {
		String cmd = "{\"callid\":\"1\",\"method\":\"getDeviceJsonTree\"}";
		byte[] enc = AESUtils.encryptAES(cmd);
		// The 43-character command needs three 16-byte blocks, 48 bytes in all.
		assertEquals(48, enc.length);
		assertEquals(16, AESUtils.encryptAES("0123456789abcdef").length);
		assertEquals(16, AESUtils.encryptAES("x").length);
		String plain = AESUtils.decryptAES(enc);
		assertEquals(48, plain.length());
		assertEquals(cmd, AESUtils.delTailString(plain));
		assertEquals("{}", AESUtils.delTailString("{}\0\0\0"));
		assertNull(AESUtils.decryptAES(new byte[5]));
	}
}
