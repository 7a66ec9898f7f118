/*
 * Stand-in for the LAN search result of the native P2P library: one device's DID and IP address.
 */
package com.p2p.pppp_api;

public class SearchLAN_Result
{
	private final String devId;
	private final String ipAddr;

	/** The DID may be NUL-padded, as a C string. */
	public SearchLAN_Result(byte[] did, String ip)
	{
		String s = new String(did);
		int end = s.indexOf('\0');
		devId = end < 0 ? s : s.substring(0, end);
		ipAddr = ip;
	}

	public String getDevId() { return devId; }

	public String getIPAddr() { return ipAddr; }
}
