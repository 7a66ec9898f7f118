/*
 * Decodes the device-information response into model, vendor, firmware, storage and SD-card
 * fields, and turns the firmware byte arrays into display strings and feature checks. setData
 * walks the buffer with a running offset, reading 16-, 16- and 4-byte blocks and little-endian
 * 32-bit values. It then picks the tail layout by the total array length, 56 or 88. Getters return
 * whatever setData or reset last stored, so a too-short response leaves the main fields cleared.
 */
package com.p2p.extend;

import android.util.Log;

import com.util.FWVersion;

import java.util.Arrays;

public class Ex_IOCTRLDeviceInfoResp
{
	public static final int SDCARD_STATUS_NORMAL		= 0x00;
	public static final int SDCARD_STATUS_BUSY			= 0x20;
	public static final int SDCARD_STATUS_SLOW			= 0x40;
	public static final int SDCARD_STATUS_NOCARD		= 0x30;
	public static final int SDCARD_STATUS_ERROR			= 0xf0;
	
	public static final int DATA_LENGTH_MINIMUM			= 56;

	byte[] model 			= new byte[16];
	byte[] vendor 			= new byte[16];
	byte[] fw_version 		= new byte[4];
	int api_version 		= 0x00000000;
	long total 				= 0;
	long free				= 0;
	int sd_card_status		= SDCARD_STATUS_NORMAL;
	int need_upgrade		= 0;
	byte[] remote_version 	= new byte[4];
	//The length of the data structure is variable: 56 or 88
	byte[] padding 			= new byte[2];
	byte[] MCU_version 		= new byte[16];
	byte[] reserved 		= new byte[16];
	
	public final int DATA_LENGTH = 88;
	public boolean showMCU_Version = false;

	/**
	 * Returns the text up to the first zero byte, or the whole array if there is none, decoded
	 * with the platform default charset.
	 */
	public static String bytesToString(final byte[] byts)
	{
		int iLen = 0;
		for (iLen = 0; iLen < byts.length; iLen++)
			if (byts[iLen] == 0)
				break;

		if (iLen == 0)
			return "";	
		
		return new String(byts, 0, iLen);
	}
	
	public Ex_IOCTRLDeviceInfoResp() 
	{
		this.reset();
	}
	
	public void setData(byte[] data, int position)
	{
		if(data == null || data.length < DATA_LENGTH_MINIMUM) {
			this.reset();
			return;
		}

		int nPos = position;

		System.arraycopy(data, nPos, this.model, 					0, 16);
		nPos += 16;
		System.arraycopy(data, nPos, this.vendor, 					0, 16);
		nPos += 16;
		System.arraycopy(data, nPos, this.fw_version, 				0, 4);
		nPos += 4;
		// Little-endian: byte nPos+3 is most significant, so the bytes 01 00 00 00 give 1.
		this.api_version = 	((data[nPos+3] & 0x000000FF) << 24) | ((data[nPos+2] & 0x000000FF) << 16) | ((data[nPos+1] & 0x000000FF) << 8) | (data[nPos+0] & 0x000000FF);
		nPos += 4;
		this.total =		((data[nPos+3] & 0x000000FF) << 24) | ((data[nPos+2] & 0x000000FF) << 16) | ((data[nPos+1] & 0x000000FF) << 8) | (data[nPos+0] & 0x000000FF);
		nPos += 4;
		this.free =			((data[nPos+3] & 0x000000FF) << 24) | ((data[nPos+2] & 0x000000FF) << 16) | ((data[nPos+1] & 0x000000FF) << 8) | (data[nPos+0] & 0x000000FF);
		nPos += 4;
		// The status and upgrade flag are read as unsigned single bytes, so 0xf0 reads as 240 and
		// matches SDCARD_STATUS_ERROR.
		this.sd_card_status = data[nPos] & 0xff;					nPos += 1;
		this.need_upgrade	= data[nPos] & 0xff;					nPos += 1;

		// After the 50 bytes already read, a 56-byte array carries the 4-byte server firmware
		// version directly. An 88-byte array has 2 padding bytes, then the server version, then a
		// 16-byte MCU string. Any other length leaves those fields and showMCU_Version unchanged.
		switch(data.length) {
		case 56: //the last lenth '56'
			System.arraycopy(data, nPos, this.remote_version, 			0, 4);		nPos += 4;
			showMCU_Version = false;
			break;
		case 88: //the last lenth '88'
			System.arraycopy(data, nPos, this.padding, 					0, 2);		nPos += 2;
			System.arraycopy(data, nPos, this.remote_version, 			0, 4);		nPos += 4;
			System.arraycopy(data, nPos, this.MCU_version, 				0, 16);		nPos += 16;
			showMCU_Version = true;
			break;
		default:
			break;
		}
	}

	public boolean showMCU_Version() {
		return showMCU_Version;
	}

	public static String fwverToString(final byte[] byts)
	{
		String str = "";
		
		for(int iLen = byts.length-1; iLen>=0; iLen--) {
			int byt = byts[iLen] & 0xff;
			if(iLen >= 1) {
				str += byt + ".";
			} else {
				str += byt;
			}

		}

		return str;
	}

	/**
	 * Tests only the last byte, which fwverToString prints first, and returns true when it is at
	 * least 1. An empty array gives false.
	 */
	public static boolean FirmwareIsNew(final byte[] byts) {
		int bytFirst=0;
		if(byts.length>=1) {
			bytFirst = byts[byts.length-1] & 0xff; //Ex 1.0.4.x
			Log.v("firmware version first bit", String.valueOf(bytFirst));
		}
		return (bytFirst >= 1) ? true : false;
	}

	/**
	 * Folds the four bytes, last first, into one decimal number: {7,3,0,1} gives 1*1000 + 0*100 +
	 * 3*10 + 7 = 1037, the lowest value accepted. An array whose length is not 4 gives 0 and so
	 * false.
	 */
	public static boolean FirmwareIsSupportMultiHD(final byte[] byts) {
		int version = 0;
		if(byts.length==4) {
			int byt1stBit = byts[3] & 0xff; //1
			int byt2ndBit = byts[2] & 0xff; //0
			int byt3rdBit = byts[1] & 0xff; //3
			int byt4thBit = byts[0] & 0xff; //7
			version = byt1stBit*1000 + byt2ndBit*100 + byt3rdBit*10 + byt4thBit;
			Log.v("firmware version first bit", String.valueOf(version));
		}
		return (version >= 1037) ? true : false;
	}

	/**
	 * Clears only the model, vendor, firmware and storage fields. The SD status, the upgrade flag
	 * and the length-dependent tail keep their earlier values.
	 */
	protected void reset()
	{
		Arrays.fill(this.model, (byte)0);
		Arrays.fill(this.vendor, (byte)0);
		Arrays.fill(fw_version, (byte)0);
		this.api_version = 0x00000000;
		this.total = 0;
		this.free = 0;		
	}
	
	public String getModel()
	{
		return bytesToString(this.model);
	}
	
	public String getVendor()
	{
		return bytesToString(this.vendor);
	}

	public String getMCU_Version()
	{
		return bytesToString(this.MCU_version);
	}

	public String getFWVersion()
	{
		return fwverToString(this.fw_version);
	}

	public FWVersion getFWVersionObj()
	{
		return FWVersion.create(true, this.fw_version);
	}

    public boolean getIsNewFirmware() {
        return FirmwareIsNew(this.fw_version);
    }

    public boolean getIsSupportMultiHD() {
        return FirmwareIsSupportMultiHD(this.fw_version);
    }

	public int getAPIVersion()
	{
		return this.api_version;
	}
	
	public long getTotal()
	{
		return this.total;
	}
	
	public long getFree()
	{
		return this.free;
	}

	public int getSdCardStatus() {
		return this.sd_card_status;
	}

	public boolean firmwareNeedUpgrade() {
		return (this.need_upgrade == 0x01) ? true : false;
	}


	public String getServerFwVersion() {
		return fwverToString(this.remote_version);
	}

}
