/*
 * Stand-in for the LAN device search of the native P2P library: instead of a broadcast it asks
 * the device stand-in at whs.p2p.address which cameras it plays (PPPP_APIs.SEARCH).
 */
package com.p2p.pppp_api;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class SearchDID
{
	/** Entries found by the last search. */
	public static int i_lan_search_number = 0;

	/** Waits at most waitSec seconds; nNum[0] and i_lan_search_number get the count. */
	public static SearchLAN_Result[] searchLAN(int[] nNum, int waitSec)
	{
		List<SearchLAN_Result> found = new ArrayList<SearchLAN_Result>();
		Socket socket = null;
		try {
			socket = PPPP_APIs.openSocket(waitSec * 1000);
			PPPP_APIs.writeFrame(socket.getOutputStream(), PPPP_APIs.SEARCH, new byte[0], 0);
			String reply = new String(PPPP_APIs.readFrame(new DataInputStream(socket.getInputStream()), new int[1]), "UTF-8");
			for (String line : reply.split("\n")) {
				String[] f = line.trim().split("\\s+");
				if (f.length == 2)
					found.add(new SearchLAN_Result(f[0].getBytes(), f[1]));
			}
		} catch (IOException e) {
			// nothing answers: nothing found
		} finally {
			PPPP_APIs.closeQuietly(socket);
		}
		i_lan_search_number = nNum[0] = found.size();
		return found.toArray(new SearchLAN_Result[0]);
	}
}
