/*
 * Maps codes -1 to -14 to texts; other codes give null.
 */
package com.p2p.pppp_api;

/**
 * Stands in for the native P2P library's error texts: the negative codes that this project's
 * replacement of the library (PPPP_APIs) returns, as P2PDev reads them.
 */
public class P2P_Error_Message {

	private static final String[] MESSAGES = {
		"Not initialized",			// -1
		"Already initialized",			// -2
		"Time out",				// -3
		"Invalid ID",				// -4
		"Invalid parameter",			// -5
		"Device not online",			// -6
		"Fail to resolve name",			// -7
		"Invalid prefix",			// -8
		"ID out of date",			// -9
		"No relay server available",		// -10
		"Invalid session handle",		// -11
		"Session closed by remote",		// -12
		"Session closed by timeout",		// -13
		"Session closed by call",		// -14
	};

	public static String getErrorMsgFromErrorCode(int code) {
		return code < 0 && -code <= MESSAGES.length ? MESSAGES[-code - 1] : null;
	}
}
