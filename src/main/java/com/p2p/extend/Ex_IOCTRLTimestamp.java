/*
 * Holds the time-stamp overlay settings and packs them into the 8-byte set payload; a get request
 * sends the same length of zeros.
 */
package com.p2p.extend;

import java.util.Arrays;

/**
 * The on-screen time stamp (set IOCTRL 112, get 114; replies 113, 115), 8 bytes: shown (0),
 * position (1), border colour (2), font colour (3), format (4).
 */
public class Ex_IOCTRLTimestamp
{
	public static final int LEN_HEAD = 8;

	private boolean bEnable = false;
	private int position = 0;
	private int borderColor = 0;
	private int fontColor = 0;
	private int format = 0;

	public Ex_IOCTRLTimestamp(boolean enable, int position, int borderColor, int fontColor, int format)
	{
		this.bEnable = enable;
		this.position = position;
		this.borderColor = borderColor;
		this.fontColor = fontColor;
		this.format = format;
	}

	public static byte[] getByteToQueryStatus()
	{
		// The query payload carries no settings, so all eight bytes are zero.
		byte[] byt = new byte[LEN_HEAD];
		Arrays.fill(byt, (byte)0);
		return byt;
	}

	public byte[] getBytes()
	{
		byte[] byt = new byte[LEN_HEAD];
		Arrays.fill(byt, (byte)0);
		byt[0] = this.bEnable ? (byte)1 : (byte)0;
		// Each setting keeps only its low 8 bits, so 256 would be sent as 0; bytes 5-7 stay zero.
		byt[1] = (byte)this.position;
		byt[2] = (byte)this.borderColor;
		byt[3] = (byte)this.fontColor;
		byt[4] = (byte)this.format;
		return byt;
	}
}
