/*
 * Decodes the 4-byte channel prefix that says how many bytes follow and which stream they belong
 * to; setData always reads from offset 0.
 */
package com.p2p.extend;

import com.velvalia.app02hd.Packet;

/**
 * The 4 bytes before every packet on a P2P channel: bytes 0-2 the size of what follows them
 * (24 bits, little-endian), byte 3 the stream type (1 auth, 2 video, 3 audio, 4 IO control,
 * 5 download).
 */
public class AVStreamIOHead
{
	public static final int LEN_HEAD = 4;

	private int dataSize = 0;
	private int streamIOType = 0;

	public AVStreamIOHead() {}

	private void reset()
	{
		this.dataSize = 0;
		this.streamIOType = 0;
	}

	public void setData(byte[] byts)
	{
		if (byts == null || byts.length < LEN_HEAD)
		{
			this.reset();
			return;
		}

		// The int read takes byte 3 as its top byte, and the mask keeps only bytes 0-2, so 10 00
		// 00 04 gives size 16 and type 4.
		this.dataSize		= Packet.byteArrayToInt_Little(byts, 0) & 0x00FFFFFF;
		this.streamIOType	= byts[3] & 0xff;
	}

	public int getStreamIOType() { return this.streamIOType; }

	public int getDataSize() { return this.dataSize; }
}
