/*
 * Device stand-in: plays the P2P devices (IP cameras and alarm gateways) listed in a data file, for the stand-in
 * of the native P2P library (com.p2p.pppp_api.PPPP_APIs), on loopback only. A session opens with
 * a HELLO naming a DID and goes to that device (Device.serve); a SEARCH gets the cameras' DIDs.
 * The start and the tests run it in their own process: start(file, port), where port 0 takes a
 * free one, and whs.p2p.address points at the port it returns.
 */
package standin;

import com.p2p.pppp_api.PPPP_APIs;
import com.velvalia.app02hd.Packet;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class DeviceStandIn
{
	private static ServerSocket server = null;
	/** by upper-case DID */
	private static final Map<String, Device> devices = new LinkedHashMap<String, Device>();
	private static final Set<Socket> open = new HashSet<Socket>();

	/** Loads the devices and listens; port 0 takes a free one. Returns the port. */
	public static synchronized int start(String devicesFile, int port) throws IOException
	{
		stop();
		for (String line : Files.readAllLines(Paths.get(devicesFile), StandardCharsets.UTF_8)) {
			line = line.trim();
			if (line.length() > 0 && !line.startsWith("#")) {
				Device d = Device.create(line.split("\\s+"));
				devices.put(d.did.toUpperCase(), d);
			}
		}
		java.util.List<Gateway> gateways = new java.util.ArrayList<Gateway>();
		for (Device d : devices.values())
			if (d instanceof Gateway)
				gateways.add((Gateway) d);
		if (!gateways.isEmpty())
			Gateway.listenForSearch(gateways.toArray(new Gateway[0]));
		final ServerSocket listening = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		server = listening;
		new Thread("device stand-in") {
			@Override
			public void run()
			{
				try {
					while (true) {
						final Socket socket = listening.accept();
						new Thread("device stand-in connection") {
							@Override
							public void run()
							{
								connection(socket);
							}
						}.start();
					}
				} catch (IOException e) {
					// stopped
				}
			}
		}.start();
		return listening.getLocalPort();
	}

	/** Stops listening and ends every session. */
	public static synchronized void stop()
	{
		try {
			if (server != null)
				server.close();
		} catch (IOException e) {
			// closed anyway
		}
		server = null;
		Gateway.stopSearch();
		synchronized (open) {
			for (Socket s : open)
				PPPP_APIs.closeQuietly(s);
			open.clear();
		}
		devices.clear();
	}

	private static void connection(Socket socket)
	{
		synchronized (open) {
			open.add(socket);
		}
		try {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			int[] kind = new int[1];
			byte[] hello = PPPP_APIs.readFrame(in, kind);
			if (kind[0] == PPPP_APIs.SEARCH) {
				StringBuilder list = new StringBuilder();
				for (Device d : devices()) {
					if (d instanceof Camera)
						list.append(d.did).append(' ').append(socket.getLocalAddress().getHostAddress()).append('\n');
				}
				byte[] b = list.toString().getBytes(StandardCharsets.UTF_8);
				PPPP_APIs.writeFrame(socket.getOutputStream(), PPPP_APIs.SEARCH, b, b.length);
			} else if (kind[0] == PPPP_APIs.HELLO) {
				Device d = device(new String(hello, StandardCharsets.UTF_8));
				int result = d == null ? PPPP_APIs.ERROR_PPPP_DEVICE_NOT_ONLINE : PPPP_APIs.ERROR_PPPP_SUCCESSFUL;
				PPPP_APIs.writeFrame(socket.getOutputStream(), PPPP_APIs.HELLO, Packet.intToByteArray_Little(result), 4);
				if (d != null) {
					log(d.did + ": session opened");
					d.serve(new Session(socket, in));
				}
			}
		} catch (IOException e) {
			// the session is over
		} catch (InterruptedException e) {
			// stopped
		} finally {
			PPPP_APIs.closeQuietly(socket);
			synchronized (open) {
				open.remove(socket);
			}
		}
	}

	/** The device of that DID, or null. */
	static synchronized Device device(String did)
	{
		return devices.get(did.toUpperCase());
	}

	private static synchronized Device[] devices()
	{
		return devices.values().toArray(new Device[0]);
	}

	static void log(String msg)
	{
		System.out.println("[stand-in] " + msg);
	}
}
