/*
 * Decodes the 16-byte head that precedes each audio, video or download payload: setData copies
 * every field out of a byte array at a given offset, and the getters return them until the next
 * setData. One instance can be reused frame after frame, because each call either overwrites or
 * resets every field.
 */
package com.p2p.extend;

import com.velvalia.app02hd.Packet;

/**
 * Head of an audio, video or download frame (stream types 2, 3, 5), 16 bytes: codec (0-1,
 * 3 H.264, 1279 PCM, 1280 ADPCM), viewers online (2), flag (3: 0 I-frame; download percent - 1),
 * XOR key (4), ADPCM step index in audio frames and the recording flag in video frames (5), ADPCM
 * predicted sample (6-7), payload size (8-11) and timestamp in ms (12-15), little-endian.
 */
public class AVFrameHead
{
	public static final int LEN_HEAD = 16;

	private int codecID = 0;
	private int onlineNum = 0;
	private int flag = 0;
	private byte xorKey = 0;
	private int byte5 = 0;
	private short adpcmPreSample = 0;
	private int dataSize = 0;
	private long timeStamp = 0;

	public AVFrameHead() {}

	private void reset()
	{
		this.codecID = 0;
		this.onlineNum = 0;
		this.flag = 0;
		this.xorKey = 0;
		this.byte5 = 0;
		this.adpcmPreSample = 0;
		this.dataSize = 0;
		this.timeStamp = 0;
	}

	public void setData(byte[] byts, int position)
	{
		if (byts == null || byts.length < position + LEN_HEAD)
		{
			// A null or too-short buffer zeroes every field, so no value from the previous frame
			// survives.
			this.reset();
			return;
		}

		// The mask turns the signed short into 0-65535, so codes such as 1279 and 1280 come out
		// positive.
		this.codecID		= Packet.byteArrayToShort_Little(byts, position+0) & 0xFFFF;
		this.onlineNum		= byts[position+2] & 0xff;
		this.flag			= byts[position+3] & 0xff;
		this.xorKey			= byts[position+4];
		this.byte5			= byts[position+5] & 0xff;
		this.adpcmPreSample	= Packet.byteArrayToShort_Little(byts, position+6);
		this.dataSize		= Packet.byteArrayToInt_Little(byts, position+8);
		// The timestamp is masked as unsigned 32 bits, so a value past 2147483647 ms stays
		// positive instead of wrapping.
		this.timeStamp		= Packet.byteArrayToInt_Little(byts, position+12) & 0xFFFFFFFFL;
	}

	public int getCodecID() { return this.codecID; }

	public int getOnlineNum() { return this.onlineNum; }

	public int getFlag() { return this.flag; }

	public byte getXorKey() { return this.xorKey; }

	/**
	 * isRemoteRecording and getAdpcmAudioIndex read the same byte; which meaning applies depends
	 * on whether the frame is video or audio.
	 */
	public int isRemoteRecording() { return this.byte5; }

	public int getAdpcmAudioIndex() { return this.byte5; }

	public short getAdpcmPreSample() { return this.adpcmPreSample; }

	public int getDataSize() { return this.dataSize; }

	public long getTimeStamp() { return this.timeStamp; }

	/** Download frames carry their percent less one in the flag. */
	public int getPercentage() { return this.flag + 1; }
}
