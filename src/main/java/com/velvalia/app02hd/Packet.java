/*
 * Byte 0 is always the lowest byte, so intToByteArray_Little(0x01020304) gives 04 03 02 01.
 */
package com.velvalia.app02hd;

/**
 * Little-endian conversions between Java numbers and the bytes of the P2P protocol.
 */
public class Packet
{
	public static byte[] intToByteArray_Little(int value)
	{
		return new byte[] { (byte) value, (byte) (value >>> 8), (byte) (value >>> 16), (byte) (value >>> 24) };
	}

	public static byte[] longToByteArray_Little(long value)
	{
		byte[] b = new byte[8];
		for (int i = 0; i < 8; i++)
			b[i] = (byte) (value >>> (8 * i));
		return b;
	}

	public static int byteArrayToInt_Little(byte[] b, int pos)
	{
		// Masking each byte with 0xFF stops a negative byte from spreading its sign; pos+3 must
		// lie inside b.
		return (b[pos] & 0xFF) | ((b[pos + 1] & 0xFF) << 8) | ((b[pos + 2] & 0xFF) << 16) | ((b[pos + 3] & 0xFF) << 24);
	}

	public static int byteArrayToInt_Little(byte[] b)
	{
		return byteArrayToInt_Little(b, 0);
	}

	public static short byteArrayToShort_Little(byte[] b, int pos)
	{
		// The cast to short makes FF FF read as -1.
		return (short) ((b[pos] & 0xFF) | ((b[pos + 1] & 0xFF) << 8));
	}
}
