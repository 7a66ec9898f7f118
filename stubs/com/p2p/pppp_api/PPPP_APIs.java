/*
 * Stand-in for the native P2P library (PPPP). A session is one TCP connection to the device
 * stand-in (stubs/standin) at the address in the system property whs.p2p.address (host:port,
 * default 127.0.0.1:32108), and its channels travel over it as frames, both ways:
 *   kind (1 byte) | length (4 bytes, little-endian) | bytes
 * Kinds 0-7 are the data of that channel. The first frame from the app is HELLO with the DID in
 * UTF-8, answered by HELLO with a 4-byte result (0, or this library's error code); or SEARCH,
 * answered by SEARCH with "DID ip" lines. Each PPPP_Write is one frame; reads see each channel
 * as a byte stream.
 */
package com.p2p.pppp_api;

import com.velvalia.app02hd.Packet;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class PPPP_APIs
{
	public static final int ERROR_PPPP_SUCCESSFUL				= 0;
	public static final int ERROR_PPPP_NOT_INITIALIZED			= -1;
	/** A read that ran out of time, or a connect that reached nothing. */
	public static final int ERROR_PPPP_TIME_OUT					= -3;
	public static final int ERROR_PPPP_INVALID_ID				= -4;
	public static final int ERROR_PPPP_DEVICE_NOT_ONLINE		= -6;
	public static final int ERROR_PPPP_INVALID_SESSION_HANDLE	= -11;
	public static final int ERROR_PPPP_SESSION_CLOSED_REMOTE	= -12;
	public static final int ERROR_PPPP_SESSION_CLOSED_CALLED	= -14;

	public static final int HELLO = 0x80, SEARCH = 0x81;
	public static final int CHANNELS = 8;

	/** This library's version, a.b.c.d packed high to low. */
	public static int ms_verAPI = 0x01000000;

	private static boolean initialized = false;
	private static int nextHandle = 0;
	private static final Map<Integer, Session> sessions = new HashMap<Integer, Session>();
	private static final Set<Socket> connecting = new HashSet<Socket>();

	/** The init string is taken as it is: this library needs nothing from it. */
	public static synchronized int PPPP_Initialize(byte[] initString)
	{
		initialized = true;
		return ERROR_PPPP_SUCCESSFUL;
	}

	public static int PPPP_DeInitialize()
	{
		Session[] all;
		synchronized (PPPP_APIs.class) {
			initialized = false;
			all = sessions.values().toArray(new Session[0]);
		}
		for (Session s : all)
			PPPP_Close(s.handle);
		return ERROR_PPPP_SUCCESSFUL;
	}

	/** Returns a session handle (>= 0) or an error code. */
	public static int PPPP_Connect(String did, byte enableLanSearch, int udpPort)
	{
		synchronized (PPPP_APIs.class) {
			if (!initialized)
				return ERROR_PPPP_NOT_INITIALIZED;
		}
		if (did == null || !did.matches("[A-Za-z]+-[0-9]+-[A-Za-z]+"))
			return ERROR_PPPP_INVALID_ID;

		// enableLanSearch and udpPort are ignored here, while the native library uses them to
		// allow LAN search and to pick its local UDP port.
		Socket socket = null;
		try {
			socket = openSocket(3000);
			synchronized (connecting) {
				connecting.add(socket);
			}
			byte[] hello = did.getBytes("UTF-8");
			writeFrame(socket.getOutputStream(), HELLO, hello, hello.length);
			byte[] reply = readFrame(new DataInputStream(socket.getInputStream()), new int[1]);
			int result = reply.length >= 4 ? Packet.byteArrayToInt_Little(reply) : ERROR_PPPP_TIME_OUT;
			if (result < 0) {
				closeQuietly(socket);
				return result;
			}
			socket.setSoTimeout(0);
			synchronized (PPPP_APIs.class) {
				Session s = new Session(nextHandle++, socket);
				sessions.put(s.handle, s);
				s.start();
				return s.handle;
			}
		} catch (IOException e) {
			closeQuietly(socket);
			return ERROR_PPPP_TIME_OUT;
		} finally {
			synchronized (connecting) {
				connecting.remove(socket);
			}
		}
	}

	/** Breaks off every connect under way; they return ERROR_PPPP_TIME_OUT. */
	public static void PPPP_Connect_Break()
	{
		synchronized (connecting) {
			for (Socket socket : connecting)
				closeQuietly(socket);
		}
	}

	/** 0 while the session is open, else why it is not. */
	public static int PPPP_Check(int handle, st_PPPP_Session info)
	{
		Session s = get(handle);
		if (s == null)
			return ERROR_PPPP_INVALID_SESSION_HANDLE;
		if (s.closed != 0)
			return s.closed;
		info.mode = 0;
		return ERROR_PPPP_SUCCESSFUL;
	}

	/** writeSize[0]: bytes still to send (writes go out at once); readSize[0]: bytes waiting. */
	public static int PPPP_Check_Buffer(int handle, byte channel, int[] writeSize, int[] readSize)
	{
		Session s = get(handle);
		if (s == null)
			return ERROR_PPPP_INVALID_SESSION_HANDLE;
		writeSize[0] = 0;
		synchronized (s.in[channel]) {
			readSize[0] = s.in[channel].len;
		}
		return s.closed;
	}

	/** Returns the bytes written or an error code. */
	public static int PPPP_Write(int handle, byte channel, byte[] data, int size)
	{
		Session s = get(handle);
		if (s == null)
			return ERROR_PPPP_INVALID_SESSION_HANDLE;
		if (s.closed != 0)
			return s.closed;
		try {
			synchronized (s.out) {
				writeFrame(s.out, channel, data, size);
			}
			return size;
		} catch (IOException e) {
			s.end(ERROR_PPPP_SESSION_CLOSED_REMOTE);
			return s.closed;
		}
	}

	/**
	 * Reads up to size[0] bytes of a channel into data, waiting at most timeoutMs; size[0] becomes
	 * the count read. Returns 0 when all came, ERROR_PPPP_TIME_OUT when fewer did, or, once the
	 * session is over and its data read, why it ended.
	 */
	public static int PPPP_Read(int handle, byte channel, byte[] data, int[] size, int timeoutMs)
	{
		Session s = get(handle);
		if (s == null) {
			size[0] = 0;
			return ERROR_PPPP_INVALID_SESSION_HANDLE;
		}
		Buffer b = s.in[channel];
		synchronized (b) {
			long end = System.currentTimeMillis() + timeoutMs;
			long wait;
			while (b.len < size[0] && s.closed == 0 && (wait = end - System.currentTimeMillis()) > 0) {
				try {
					b.wait(wait);
				} catch (InterruptedException e) {
					break;
				}
			}
			boolean all = b.len >= size[0];
			size[0] = b.take(data, size[0]);
			return all ? ERROR_PPPP_SUCCESSFUL : (s.closed != 0 ? s.closed : ERROR_PPPP_TIME_OUT);
		}
	}

	public static int PPPP_Close(int handle)
	{
		Session s;
		synchronized (PPPP_APIs.class) {
			s = sessions.remove(handle);
		}
		if (s == null)
			return ERROR_PPPP_INVALID_SESSION_HANDLE;
		s.end(ERROR_PPPP_SESSION_CLOSED_CALLED);
		return ERROR_PPPP_SUCCESSFUL;
	}

	/** Sessions send nothing in the background, so closing at once is closing. */
	public static int PPPP_ForceClose(int handle)
	{
		return PPPP_Close(handle);
	}

	private static synchronized Session get(int handle)
	{
		return sessions.get(handle);
	}

	// ---- the wire, also spoken by the device stand-in ----

	public static Socket openSocket(int timeoutMs) throws IOException
	{
		String address = System.getProperty("whs.p2p.address", "127.0.0.1:32108");
		int colon = address.lastIndexOf(':');
		Socket socket = new Socket();
		socket.connect(new InetSocketAddress(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1))), timeoutMs);
		socket.setSoTimeout(timeoutMs);
		socket.setTcpNoDelay(true);
		return socket;
	}

	public static void writeFrame(OutputStream out, int kind, byte[] data, int size) throws IOException
	{
		byte[] frame = new byte[5 + size];
		frame[0] = (byte) kind;
		System.arraycopy(Packet.intToByteArray_Little(size), 0, frame, 1, 4);
		System.arraycopy(data, 0, frame, 5, size);
		out.write(frame);
		out.flush();
	}

	/** kind[0] gets the frame's kind. */
	public static byte[] readFrame(DataInputStream in, int[] kind) throws IOException
	{
		kind[0] = in.readUnsignedByte();
		int size = Integer.reverseBytes(in.readInt());
		if (size < 0)
			throw new EOFException("bad frame size " + size);
		byte[] data = new byte[size];
		in.readFully(data);
		return data;
	}

	public static void closeQuietly(Socket socket)
	{
		try {
			if (socket != null)
				socket.close();
		} catch (IOException e) {
			// closing anyway
		}
	}

	/** Bytes received on one channel and not yet read. */
	static class Buffer
	{
		byte[] data = new byte[4096];
		int len = 0;

		void add(byte[] b)
		{
			if (len + b.length > data.length)
				data = Arrays.copyOf(data, Math.max(2 * data.length, len + b.length));
			System.arraycopy(b, 0, data, len, b.length);
			len += b.length;
			notifyAll();
		}

		int take(byte[] to, int max)
		{
			int n = Math.min(max, len);
			System.arraycopy(data, 0, to, 0, n);
			System.arraycopy(data, n, data, 0, len - n);
			len -= n;
			return n;
		}
	}

	/** One connection; a thread sorts what arrives into the channels' buffers. */
	static class Session extends Thread
	{
		final int handle;
		final Socket socket;
		final OutputStream out;
		final Buffer[] in = new Buffer[CHANNELS];
		/** 0 while open, else the code reads return once the buffers are empty. */
		volatile int closed = 0;

		Session(int handle, Socket socket) throws IOException
		{
			super("PPPP session " + handle);
			this.handle = handle;
			this.socket = socket;
			this.out = socket.getOutputStream();
			for (int i = 0; i < CHANNELS; i++)
				in[i] = new Buffer();
			setDaemon(true);
		}

		@Override
		public void run()
		{
			try {
				DataInputStream din = new DataInputStream(socket.getInputStream());
				int[] kind = new int[1];
				while (true) {
					byte[] data = readFrame(din, kind);
					if (kind[0] < CHANNELS) {
						synchronized (in[kind[0]]) {
							in[kind[0]].add(data);
						}
					}
				}
			} catch (IOException e) {
				end(ERROR_PPPP_SESSION_CLOSED_REMOTE);
			}
		}

		/** The first reason given stays. */
		void end(int reason)
		{
			synchronized (this) {
				if (closed == 0)
					closed = reason;
			}
			closeQuietly(socket);
			for (Buffer b : in) {
				synchronized (b) {
					b.notifyAll();
				}
			}
		}
	}
}
