package com.p2p.extend;

import com.velvalia.app02hd.Packet;

/**
 * Head of a login packet (stream type 1, never encrypted), laid out as AVIOCtrlHead: auth type
 * (1 challenge, 2 reply, 3 accepted, 4 refused) in bytes 0-1, payload size in bytes 2-3.
 */
public class Ex_AuthHead
{
	public static final int LEN_HEAD = 16;

	private int authType = 0;
	private int dataSize = 0;

	public Ex_AuthHead() {}

	private void reset()
	{
		this.authType = 0;
		this.dataSize = 0;
	}

	public void setData(byte[] byts)
	{
		if (byts == null || byts.length < LEN_HEAD)
		{
			this.reset();
			return;
		}

		this.authType	= Packet.byteArrayToShort_Little(byts, 0) & 0xFFFF;
		this.dataSize	= Packet.byteArrayToShort_Little(byts, 2) & 0xFFFF;
	}

	public int getAuthType() { return this.authType; }

	public int getDataSize() { return this.dataSize; }
}
