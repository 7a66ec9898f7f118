/*
 * Holds the lock mode and outdoor-bell flag read from an 8-byte response, and builds the all-zero
 * 8-byte query. Each flag counts as on only when its byte equals 0x01, and input shorter than 8
 * bytes leaves the earlier values in place.
 */
package com.p2p.extend;

import java.util.Arrays;

public class Ex_IOCTRLDoorLockSetting 
{
	public static final int LEN_HEAD = 8;
	
	private byte lockMode;
	private byte outDoorBellEnable;

	public Ex_IOCTRLDoorLockSetting() {}

	public void setData(byte[] byts)
	{
		if (byts == null || byts.length < LEN_HEAD)
			return;

        lockMode = byts[0];
        outDoorBellEnable = byts[1];
	}
	
	public static byte[] getByteToQueryStatus()
	{
		byte[] byt = new byte[LEN_HEAD];
		Arrays.fill(byt, (byte)0);
		return byt;
	}

    public boolean isOutdoorBellEnable() { return this.outDoorBellEnable == 0x01; }

    public boolean isOneLockMode() { return this.lockMode == 0x01; }
}
