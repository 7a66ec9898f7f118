/*
 * Parses the device-info reply into counts and dotted IPv4 strings; the constructor parses at
 * once, and setData can reparse the same object from another buffer.
 */
package com.p2p.extend;

import com.velvalia.app02hd.Packet;

/**
 * Reply to the network device-info request (IOCTRL 101), 32 bytes: users logged in (0-3), users
 * active (4-7), SD file count (8-11), SD overwrite count (12-15), LAN IPv4 (16-19), WAN IPv4
 * (20-23), 24-31 reserved.
 */
public class Ex_IOCTRLGetOnetDevInfoResp
{
	public static final int LEN_HEAD = 32;

	private int user_login = 0;
	private int user_active = 0;
	private int sd_file_count = 0;
	private int sd_overwrite_count = 0;
	private String net_lan_ip = "";
	private String net_wan_ip = "";

	public Ex_IOCTRLGetOnetDevInfoResp(byte[] byts, int position)
	{
		this.setData(byts, position);
	}

	private void reset()
	{
		this.user_login = 0;
		this.user_active = 0;
		this.sd_file_count = 0;
		this.sd_overwrite_count = 0;
		this.net_lan_ip = "";
		this.net_wan_ip = "";
	}

	public void setData(byte[] byts, int position)
	{
		if (byts == null || byts.length < position + LEN_HEAD)
		{
			// A null or short buffer gives zero counts and empty IP strings, never null.
			this.reset();
			return;
		}

		// The counts are read as signed little-endian ints, without masking.
		this.user_login			= Packet.byteArrayToInt_Little(byts, position+0);
		this.user_active		= Packet.byteArrayToInt_Little(byts, position+4);
		this.sd_file_count		= Packet.byteArrayToInt_Little(byts, position+8);
		this.sd_overwrite_count	= Packet.byteArrayToInt_Little(byts, position+12);
		// Each address is four bytes printed in array order, with byte 16 first for the LAN
		// address.
		this.net_lan_ip			= ipToString(byts, position+16);
		this.net_wan_ip			= ipToString(byts, position+20);
	}

	private static String ipToString(byte[] byts, int pos)
	{
		return (byts[pos] & 0xff) + "." + (byts[pos+1] & 0xff) + "." + (byts[pos+2] & 0xff) + "." + (byts[pos+3] & 0xff);
	}

	public int getUser_login() { return this.user_login; }

	public int getUser_active() { return this.user_active; }

	public int getSD_file_count() { return this.sd_file_count; }

	public int getSD_overwrite_count() { return this.sd_overwrite_count; }

	public String getNetLanIP() { return this.net_lan_ip; }

	public String getNetWanIP() { return this.net_wan_ip; }
}
