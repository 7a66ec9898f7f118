/*
 * Stand-in for the session info struct of the native P2P library (PPPP), filled by
 * PPPP_APIs.PPPP_Check.
 */
package com.p2p.pppp_api;

public class st_PPPP_Session
{
	/** 0 direct (P2P), 1 relayed; sessions to the device stand-in are direct. */
	int mode = 0;

	public st_PPPP_Session() {}

	public int getMode() { return mode; }
}
