/*
 * Builds the payload that deletes the events recorded at one UTC time.
 */
package com.p2p.extend;

import com.velvalia.app02hd.Packet;

import java.util.Arrays;

/**
 * Request to delete a recorded event (IOCTRL 108), 16 bytes: channel (0-3), the event's UTC
 * Ex_DayTime_t (4-11), event type (12), number of events (14-15). The device answers with
 * IOCTRL 109.
 */
public class Ex_IOCTRLRemoveEventReq
{
	public static final int LEN_HEAD = 16;

	public static byte[] parseConent(int channel, long utcMs, byte event, int count)
	{
		byte[] byt = new byte[LEN_HEAD];
		Arrays.fill(byt, (byte)0);
		System.arraycopy(Packet.intToByteArray_Little(channel),	0, byt, 0, 4);
		System.arraycopy(Ex_DayTime_t.parseContentUtc(utcMs),	0, byt, 4, 8);
		byt[12] = event;
		// The count is written as 16 bits, low byte first: 300 (0x012C) gives 2C 01. Byte 13 stays
		// zero, and bits above 16 are dropped.
		byt[14] = (byte)count;
		byt[15] = (byte)(count >>> 8);
		return byt;
	}
}
