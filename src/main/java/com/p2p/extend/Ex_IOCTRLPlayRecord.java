/*
 * Builds the 24-byte playback or download command, writing each int as four little-endian bytes
 * and the time as eight.
 */
package com.p2p.extend;

import com.velvalia.app02hd.Packet;

import java.util.Arrays;

/**
 * Playback and download control (IOCTRL 7), 24 bytes: channel (0-3), command (4-7: 0 play,
 * 3 stop, 16 download, 19 cancel download), camera index (8-11), the recording's time (16-23),
 * little-endian. The device answers with IOCTRL 8 (Ex_IOCTRLPlayRecordResp).
 */
public class Ex_IOCTRLPlayRecord
{
	public static final int LEN_HEAD = 24;

	public static byte[] parseConent(int channel, int camIndex, int cmd, long time)
	{
		byte[] byt = new byte[LEN_HEAD];
		Arrays.fill(byt, (byte)0);
		System.arraycopy(Packet.intToByteArray_Little(channel),	0, byt, 0, 4);
		System.arraycopy(Packet.intToByteArray_Little(cmd),		0, byt, 4, 4);
		// The camera index comes second in the argument list but is written after the command, at
		// bytes 8-11; bytes 12-15 stay zero.
		System.arraycopy(Packet.intToByteArray_Little(camIndex),	0, byt, 8, 4);
		System.arraycopy(Packet.longToByteArray_Little(time),	0, byt, 16, 8);
		return byt;
	}
}
