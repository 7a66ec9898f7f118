/*
 * Decodes the IO-control head at any offset of a buffer; setData fills the type, size and key, and
 * the getters return them until the next call.
 */
package com.p2p.extend;

import com.velvalia.app02hd.Packet;

/**
 * Head of an IO-control packet (stream type 4), 16 bytes: type (0-1) and payload size (2-3) as
 * little-endian shorts, the payload's XOR key in byte 4, the rest zero. The payload follows.
 */
public class AVIOCtrlHead
{
	public static final int LEN_HEAD = 16;

	private int ioCtrlType = 0;
	private int dataSize = 0;
	private byte xorKey = 0;

	public AVIOCtrlHead() {}

	private void reset()
	{
		this.ioCtrlType = 0;
		this.dataSize = 0;
		this.xorKey = 0;
	}

	public void setData(byte[] byts, int position)
	{
		if (byts == null || byts.length < position + LEN_HEAD)
		{
			// A null or too-short buffer leaves type, size and key all zero rather than stale.
			this.reset();
			return;
		}

		this.ioCtrlType	= Packet.byteArrayToShort_Little(byts, position+0) & 0xFFFF;
		// The size is masked to 0-65535, so sizes above 32767 are not read as negative.
		this.dataSize	= Packet.byteArrayToShort_Little(byts, position+2) & 0xFFFF;
		this.xorKey		= byts[position+4];
	}

	public int getIOCtrlType() { return this.ioCtrlType; }

	public int getDataSize() { return this.dataSize; }

	public byte getXorKey() { return this.xorKey; }
}
