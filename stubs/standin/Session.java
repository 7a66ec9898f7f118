/*
 * Part of the device stand-in (see DeviceStandIn): the device's end of one P2P session, in the
 * framing of the P2P library stand-in (com.p2p.pppp_api.PPPP_APIs). The app writes each packet
 * with one PPPP_Write, so each frame read here is one whole packet.
 */
package standin;

import com.p2p.pppp_api.PPPP_APIs;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

class Session
{
	private final Socket socket;
	private final OutputStream out;
	private final List<LinkedBlockingQueue<byte[]>> in = new ArrayList<LinkedBlockingQueue<byte[]>>();
	private volatile boolean open = true;

	Session(Socket socket, final DataInputStream din) throws IOException
	{
		this.socket = socket;
		this.out = socket.getOutputStream();
		for (int i = 0; i < PPPP_APIs.CHANNELS; i++)
			in.add(new LinkedBlockingQueue<byte[]>());
		Thread reader = new Thread("stand-in session reader") {
			@Override
			public void run()
			{
				int[] kind = new int[1];
				try {
					while (true) {
						byte[] data = PPPP_APIs.readFrame(din, kind);
						if (kind[0] < PPPP_APIs.CHANNELS)
							in.get(kind[0]).add(data);
					}
				} catch (IOException e) {
					close();
				}
			}
		};
		reader.setDaemon(true);
		reader.start();
	}

	boolean isOpen()
	{
		return open;
	}

	/** The next packet on a channel, or null after timeoutMs; throws once the session is closed. */
	byte[] read(int channel, long timeoutMs) throws IOException, InterruptedException
	{
		byte[] b = in.get(channel).poll(timeoutMs, TimeUnit.MILLISECONDS);
		if (b == null && !open)
			throw new EOFException("session closed");
		return b;
	}

	void write(int channel, byte[] data) throws IOException
	{
		try {
			synchronized (out) {
				PPPP_APIs.writeFrame(out, channel, data, data.length);
			}
		} catch (IOException e) {
			close();
			throw e;
		}
	}

	void close()
	{
		open = false;
		PPPP_APIs.closeQuietly(socket);
	}
}
