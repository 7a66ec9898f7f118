/*
 * Reads a login head from the start of a buffer and exposes its IO-control type field as the auth
 * type.
 */
package com.p2p.extend;

/**
 * Head of a login packet (stream type 1, never encrypted), laid out as AVIOCtrlHead: auth type
 * (1 challenge, 2 reply, 3 accepted, 4 refused) in bytes 0-1, payload size in bytes 2-3.
 */
public class Ex_AuthHead extends AVIOCtrlHead
{
	public Ex_AuthHead() {}

	public void setData(byte[] byts)
	{
		this.setData(byts, 0);
	}

	public int getAuthType() { return this.getIOCtrlType(); }
}
