/*
 * Stand-in for the LAN search result of the native P2P library: one device's DID and IP address.
 */
package com.p2p.pppp_api;

public class SearchLAN_Result
{
	private final String devId;
	private final String ipAddr;

	public SearchLAN_Result(byte[] did, String ip)
	{
		devId = new String(did);
		ipAddr = ip;
	}

	public String getDevId() { return devId; }

	public String getIPAddr() { return ipAddr; }
}
