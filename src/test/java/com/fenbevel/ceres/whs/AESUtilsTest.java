package com.fenbevel.ceres.whs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

public class AESUtilsTest {

	@After
	public void defaultKey() {
		AESUtils.setAesKey(AESUtils.DEFAULT_AES_KEY);
	}

	@Test
	public void framesWholeBlocksAndTheTailRuleGivesTheTextBack() throws Exception {
		String cmd = "{\"callid\":\"1\",\"method\":\"getDeviceJsonTree\"}";
		byte[] enc = AESUtils.encryptAES(cmd);
		assertEquals(48, enc.length);
		assertEquals(16, AESUtils.encryptAES("0123456789abcdef").length);
		assertEquals(16, AESUtils.encryptAES("x").length);
		String plain = AESUtils.decryptAES(enc);
		assertEquals(48, plain.length());
		assertEquals(cmd, AESUtils.delTailString(plain));
		assertEquals("{}", AESUtils.delTailString("{}\0\0\0"));
		assertNull(AESUtils.decryptAES(new byte[5]));
	}

	@Test
	public void aUserKeyReplacesTheDefault() throws Exception {
		byte[] byDefault = AESUtils.encryptAES("{\"a\":1}");
		AESUtils.setAesKey("abcdefghijklmnop");
		byte[] byUser = AESUtils.encryptAES("{\"a\":1}");
		assertFalse(Arrays.equals(byDefault, byUser));
		assertEquals("{\"a\":1}", AESUtils.delTailString(AESUtils.decryptAES(byUser)));
		AESUtils.setAesKey(AESUtils.DEFAULT_AES_KEY);
		assertArrayEquals(byDefault, AESUtils.encryptAES("{\"a\":1}"));
	}
}
