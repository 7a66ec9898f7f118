/*
 * Builds the payload of an event-list request from a channel, a time range and two filters;
 * nothing is parsed here.
 */
package com.p2p.extend;

import com.velvalia.app02hd.Packet;

import java.util.Arrays;

/**
 * Event-list request (IOCTRL 10), 24 bytes: channel (0-3), start (4-11) and stop (12-19) as UTC
 * Ex_DayTime_t, event type (20) and status (21), 0 meaning all. The device answers with one or
 * more IOCTRL 11.
 */
public class Ex_IOCTRLListEventReq
{
	public static final int LEN_HEAD = 24;

	public static byte[] parseConent(int channel, long startUtcMs, long stopUtcMs, byte event, byte status)
	{
		byte[] byt = new byte[LEN_HEAD];
		Arrays.fill(byt, (byte)0);
		System.arraycopy(Packet.intToByteArray_Little(channel),			0, byt, 0, 4);
		// Both times go through parseContentUtc, so they are sent in UTC whatever this device's
		// zone is.
		System.arraycopy(Ex_DayTime_t.parseContentUtc(startUtcMs),	0, byt, 4, 8);
		System.arraycopy(Ex_DayTime_t.parseContentUtc(stopUtcMs),		0, byt, 12, 8);
		byt[20] = event;
		// Bytes 22 and 23 stay zero.
		byt[21] = status;
		return byt;
	}
}
