/*
 * Carries two 32-bit motion-mask words, one for day and one for night, between the app and a
 * 16-byte device message. setData decodes them little-endian from offsets 0 and 4 past the given
 * position. getByte encodes them the same way and leaves the remaining 8 bytes zero. The string
 * form of setMask sets both words from one binary string.
 */
package com.p2p.extend;

import com.velvalia.app02hd.Packet;

import java.util.Arrays;

public class Ex_IOCTRLMotionMask 
{
	public static final int LEN_HEAD = 16;
	
    private int MotionMaskDay = 0;
    private int MotionMaskNight = 0;
	
	private void reset()
	{
		this.MotionMaskDay = 0;
		this.MotionMaskNight = 0;
	}
	
	public Ex_IOCTRLMotionMask() {}
	
	public Ex_IOCTRLMotionMask(int MotionMaskDay, int MotionMaskNight)
    {
		this.MotionMaskDay = MotionMaskDay;
		this.MotionMaskNight = MotionMaskNight;
    }

	public void setData(byte[] byts, int position)
	{
		// The length check uses the whole array, not the bytes left after position; a shorter
		// array resets both masks to 0.
		if (byts == null || byts.length < LEN_HEAD)
        {
			this.reset();
            return;
        }

        this.MotionMaskDay    	= Packet.byteArrayToInt_Little(byts, position+0);
        this.MotionMaskNight    = Packet.byteArrayToInt_Little(byts, position+4);
	}

	

	public static byte[] getByteToQueryStatus()
	{
		byte[] byt = new byte[LEN_HEAD];
		Arrays.fill(byt, (byte)0);
		return byt;
	}
	
	public byte[] getByte()
	{
		byte[] byt = new byte[LEN_HEAD];
		Arrays.fill(byt, (byte)0);
		System.arraycopy(Packet.intToByteArray_Little(this.MotionMaskDay), 	0, byt, 0, 4);
        System.arraycopy(Packet.intToByteArray_Little(this.MotionMaskNight), 	0, byt, 4, 4);
		return byt;
	}
	
	/**
	 * Parses base 2, so "101" sets both masks to 5. Non-binary text, or 32 digits starting with 1,
	 * makes Integer.parseInt throw NumberFormatException.
	 */
	public void setMask(final String binary) 
    {
        this.MotionMaskDay = this.MotionMaskNight = this.parseBinaryToInteger(binary);
    }

    public void setMask(final int nMaskDay, final int nMaskNight) 
    {
        this.MotionMaskDay = nMaskDay;
        this.MotionMaskNight = nMaskNight;
    }
    
    public int getDayMask()
    {
        return this.MotionMaskDay;
    }
    
    public int getNightMask()
    {
        return this.MotionMaskNight;
    }
    
    public int parseBinaryToInteger(final String binary) 
    {        
    	return Integer.parseInt(binary, 2);    	
    }

    /**
     * Gives the binary digits without leading zeros, so 5 gives "101" and a negative mask gives
     * all 32 digits.
     */
    public String parseIntegerToBinary(int integer) 
    {
    	return Integer.toBinaryString(integer);    
    }
    
}
