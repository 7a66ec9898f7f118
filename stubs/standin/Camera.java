/*
 * Part of the device stand-in (see DeviceStandIn): an IP camera, the other end of P2PDev. Fields
 * of its devices-file line after kind, DID and view password: admin password, model (a name
 * ModelHelper knows). Each session: login (challenge, the app's AES answer, a session key sealed
 * with the view password), IO control on channel 0, live H.264 video (a picture encoded with
 * jcodec) and ADPCM audio on channel 1 while asked for, talk audio in on channel 2, playback of a
 * recorded event on channel 3 and its download on channel 4. The camera keeps a small state
 * (recorded events, switches, the session holding the advanced settings) that the
 * requests read and change.
 */
package standin;

import com.p2p.extend.AVIOCtrlHead;
import com.p2p.extend.Ex_DayTime_t;
import com.syrevio.util.AESCodec;
import com.syrevio.util.AdpcmCodec;
import com.velvalia.app02hd.Packet;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

class Camera extends Device
{
	static final int WIDTH = 320, HEIGHT = 240, GOP = 12, TICK_MS = 80;
	/** A recorded event is this many ticks of the picture (about 5 s). */
	static final int RECORD_FRAMES = 62;
	static final int EVENTS_A_PAGE = 32, DOWNLOAD_CHUNK = 8192;

	private static final SecureRandom random = new SecureRandom();

	final String adminPassword, model;

	/** One recorded event. */
	static class Event
	{
		final long time;
		final int channel;
		final byte type;

		Event(long time, int channel, int type)
		{
			this.time = time;
			this.channel = channel;
			this.type = (byte) type;
		}
	}

	private final List<Event> events = new ArrayList<Event>();
	/** e-mail alert, event notice, -, auto delete, soft AP */
	private final byte[] onOff = new byte[8];
	private int sessions = 0;
	/** the session let into the advanced settings, which holds them while it is open */
	private Link adminSession = null;
	private List<byte[]> clip = null;

	Camera(String[] fields)
	{
		super(fields);
		adminPassword = fields[3];
		model = fields[4];
		long now = System.currentTimeMillis() / 1000 * 1000;
		for (int i = 3; i >= 1; i--)
			events.add(new Event(now - i * 3600000L, 0, 1));
	}

	@Override
	void serve(Session s) throws IOException, InterruptedException
	{
		new Link(s).run();
	}

	/** GOP frames of a plain picture with a bar moving across it, the first an I-frame. */
	private synchronized List<byte[]> clip()
	{
		if (clip == null) {
			clip = new ArrayList<byte[]>();
			H264Encoder encoder = H264Encoder.createH264Encoder();
			encoder.setKeyInterval(GOP);
			int tint = did.hashCode();
			for (int f = 0; f < GOP; f++) {
				Picture pic = Picture.create(WIDTH, HEIGHT, ColorSpace.YUV420J);
				Arrays.fill(pic.getPlaneData(1), (byte) (tint % 60));
				Arrays.fill(pic.getPlaneData(2), (byte) ((tint >> 8) % 60));
				byte[] luma = pic.getPlaneData(0);
				for (int i = 0; i < luma.length; i++)
					luma[i] = (byte) (Math.abs(i % WIDTH - f * WIDTH / GOP) < 12 ? 100 : -30);
				ByteBuffer frame = encoder.encodeFrame(pic, ByteBuffer.allocate(encoder.estimateBufferSize(pic))).getData();
				byte[] b = new byte[frame.remaining()];
				frame.get(b);
				clip.add(b);
			}
		}
		return clip;
	}

	/** A recorded event's file: its frames as one H.264 stream. */
	private byte[] recordedFile()
	{
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		for (int f = 0; f < RECORD_FRAMES; f++) {
			// Every event gets the same looped clip, whatever its time, where a camera stores what
			// it filmed then.
			byte[] b = clip().get(f % GOP);
			file.write(b, 0, b.length);
		}
		return file.toByteArray();
	}

	/** The event recorded at time t, which the app sends in seconds, ms or ms x 1000. */
	private Event findEvent(long t)
	{
		for (Event e : events) {
			if (e.time == t || e.time == t * 1000 || e.time * 1000 == t)
				return e;
		}
		return null;
	}

	private static long utcOf(byte[] d, int pos)
	{
		Ex_DayTime_t t = new Ex_DayTime_t(Arrays.copyOfRange(d, pos, pos + 8));
		t.month -= 1;
		return t.getTimeInMillis(true);
	}

	private boolean isAdminPassword(byte[] d)
	{
		int end = 0;
		while (end < d.length && end < 32 && d[end] != 0)
			end++;
		return new String(d, 0, end).equals(adminPassword);
	}

	private interface Job
	{
		void run() throws IOException, InterruptedException;
	}

	/** The camera's side of one session. */
	private class Link
	{
		final Session s;
		final byte[] key = new byte[16];
		volatile boolean authorized = false, video = false, audio = false, talk = false;
		Thread live = null;
		/** the playback or download under way; it stops when this changes */
		volatile Thread record = null;
		long toneSample = 0;

		Link(Session s)
		{
			this.s = s;
		}

		void run() throws IOException, InterruptedException
		{
			synchronized (Camera.this) {
				sessions++;
			}
			try {
				byte[] challenge = new byte[16];
				random.nextBytes(challenge);
				s.write(0, pack(1, head(1, 16), challenge, false));
				while (true) {
					byte[] p = s.read(0, 500);
					if (p == null || p.length < 20)
						continue;
					if (p[3] == 1) {
						login(p, challenge);
					} else if (authorized && p[3] == 4) {
						unpack(p);
						AVIOCtrlHead h = new AVIOCtrlHead();
						h.setData(p, 4);
						DeviceStandIn.log(did + ": IOCTRL " + h.getIOCtrlType());
						synchronized (Camera.this) {
							ioctrl(h.getIOCtrlType(), Arrays.copyOfRange(p, 20, 20 + h.getDataSize()));
						}
					}
				}
			} finally {
				video = audio = talk = false;
				record = null;
				synchronized (Camera.this) {
					sessions--;
				}
			}
		}

		/** The app answers the challenge sealed with the view password; a right answer gets the session key. */
		void login(byte[] p, byte[] challenge) throws IOException
		{
			byte[] pwd = password.getBytes();
			byte[] expected = new byte[16];
			AESCodec.AES_Encrypt(128, challenge, 16, pwd, pwd.length, expected);
			if (p[4] == 2 && p.length >= 36 && Arrays.equals(expected, Arrays.copyOfRange(p, 20, 36))) {
				random.nextBytes(key);
				byte[] sealed = new byte[16];
				AESCodec.AES_Encrypt(128, key, 16, pwd, pwd.length, sealed);
				authorized = true;
				s.write(0, pack(1, head(3, 16), sealed, false));
			} else {
				s.write(0, pack(1, head(4, 0), new byte[0], false));
			}
			DeviceStandIn.log(did + ": login " + (authorized ? "accepted" : "refused"));
		}

		void ioctrl(int type, byte[] d) throws IOException
		{
			switch (type) {
			case 1: // video on; the camera tells which camera index streams
				video = true;
				reply(0, Packet.intToByteArray_Little(d[0]));
				startLive();
				break;
			case 2:
				video = false;
				break;
			case 3:
				audio = true;
				startLive();
				break;
			case 4:
				audio = false;
				break;
			case 5:
				reply(6, deviceInfo());
				break;
			case 7:
				playRecord(d);
				break;
			case 10:
				listEvents(d);
				break;
			case 13:
				onOff[0] = d[0];
				break;
			case 15:
				onOff[1] = d[0];
				break;
			case 17:
				reply(18, onOff.clone());
				break;
			case 19:
				startTalk();
				break;
			case 20:
				talk = false;
				break;
			case 47: { // byte 0: 0 right admin password; byte 1: locked by another session
				boolean locked = adminSession != null && adminSession != this && adminSession.s.isOpen();
				boolean ok = !locked && isAdminPassword(d);
				if (ok)
					adminSession = this;
				reply(48, new byte[] { (byte) (ok ? 0 : 1), (byte) (locked ? 1 : 0), 0, 0, 0, 0, 0, 0 });
				break;
			}
			case 108:
				removeEvent(d);
				break;
			default: // 9 pan/tilt, 53 clock: nothing to keep or answer
				break;
			}
		}

		byte[] deviceInfo()
		{
			byte[] b = new byte[88];
			System.arraycopy(model.getBytes(), 0, b, 0, Math.min(15, model.length()));
			System.arraycopy("stand-in".getBytes(), 0, b, 16, 8);
			b[32] = 0; // firmware 1.0.0.0, last part first
			b[35] = 1;
			b[36] = 1; // API version
			System.arraycopy(Packet.intToByteArray_Little(8192), 0, b, 40, 4); // SD card MB
			System.arraycopy(Packet.intToByteArray_Little(8192 - events.size()), 0, b, 44, 4);
			return b;
		}

		/** Pages of 11: channel, total, page (9), count (10), UTC (11), then 12-byte records. */
		void listEvents(byte[] d) throws IOException
		{
			int channel = Packet.byteArrayToInt_Little(d, 0);
			long from = utcOf(d, 4), to = utcOf(d, 12);
			List<Event> found = new ArrayList<Event>();
			for (Event e : events) {
				if (e.channel == channel && e.time >= from && e.time <= to && (d[20] == 0 || d[20] == e.type))
					found.add(e);
			}
			int i = 0, page = 0;
			do {
				int n = Math.min(EVENTS_A_PAGE, found.size() - i);
				byte[] r = new byte[12 + 12 * n];
				System.arraycopy(Packet.intToByteArray_Little(channel), 0, r, 0, 4);
				System.arraycopy(Packet.intToByteArray_Little(found.size()), 0, r, 4, 4);
				r[9] = (byte) page++;
				r[10] = (byte) n;
				r[11] = 1;
				for (int k = 0; k < n; k++, i++) {
					System.arraycopy(Ex_DayTime_t.parseContentUtc(found.get(i).time), 0, r, 12 + 12 * k, 8);
					r[20 + 12 * k] = found.get(i).type;
				}
				reply(11, r);
			} while (i < found.size());
		}

		/** 109: channel, result (0 deleted, 1 no such event), events left. */
		void removeEvent(byte[] d) throws IOException
		{
			int channel = Packet.byteArrayToInt_Little(d, 0);
			long time = utcOf(d, 4);
			int result = 1;
			for (Iterator<Event> it = events.iterator(); it.hasNext();) {
				Event e = it.next();
				if (e.channel == channel && e.time == time) {
					it.remove();
					result = 0;
				}
			}
			byte[] r = new byte[12];
			System.arraycopy(Packet.intToByteArray_Little(channel), 0, r, 0, 4);
			System.arraycopy(Packet.intToByteArray_Little(result), 0, r, 4, 4);
			System.arraycopy(Packet.intToByteArray_Little(events.size()), 0, r, 8, 4);
			reply(109, r);
		}

		/** 7: play (0), stop (3), download (16), cancel (19); answered by 8, 255 for what it can't. */
		void playRecord(byte[] d) throws IOException
		{
			int cmd = Packet.byteArrayToInt_Little(d, 4);
			long time = (Packet.byteArrayToInt_Little(d, 16) & 0xFFFFFFFFL) | ((long) Packet.byteArrayToInt_Little(d, 20) << 32);
			Event e = findEvent(time);
			if ((cmd == 0 || cmd == 16) && e != null) {
				final byte[] file = cmd == 16 ? recordedFile() : null;
				playControl(cmd, file == null ? 0 : file.length);
				record = thread(file == null ? new Job() {
					public void run() throws IOException, InterruptedException { playback(); }
				} : new Job() {
					public void run() throws IOException, InterruptedException { download(file); }
				});
				record.start();
			} else if (cmd == 3 || cmd == 19) {
				record = null;
				playControl(cmd, 0);
			} else {
				playControl(255, 0);
			}
		}

		/** Ex_IOCTRLPlayRecordResp: command (0-1), file size (8-11). */
		void playControl(int cmd, int fileSize) throws IOException
		{
			byte[] r = new byte[12];
			r[0] = (byte) cmd;
			System.arraycopy(Packet.intToByteArray_Little(fileSize), 0, r, 8, 4);
			reply(8, r);
		}

		void startLive()
		{
			if (live == null || !live.isAlive()) {
				live = thread(new Job() {
					public void run() throws IOException, InterruptedException { liveStream(); }
				});
				live.start();
			}
		}

		/** Channel 1, one tick of video and/or audio each TICK_MS while either is on. */
		void liveStream() throws IOException, InterruptedException
		{
			long start = System.currentTimeMillis();
			AdpcmCodec.resetEncoder(0, 0);
			for (int frame = 0; video || audio; Thread.sleep(TICK_MS)) {
				int ts = (int) (System.currentTimeMillis() - start);
				if (video)
					videoFrame(1, frame++, ts);
				else
					frame = 0;
				if (audio)
					audioFrame(1, ts);
			}
		}

		void playback() throws IOException, InterruptedException
		{
			AdpcmCodec.resetEncoder(0, 0);
			for (int f = 0; f < RECORD_FRAMES; f++, Thread.sleep(TICK_MS)) {
				if (record != Thread.currentThread())
					return;
				videoFrame(3, f, f * TICK_MS);
				audioFrame(3, f * TICK_MS);
			}
			playControl(4, 0); // played to the end
		}

		/** Type-5 frames, not encrypted, the flag one less than the percent sent so far; then 20. */
		void download(byte[] file) throws IOException, InterruptedException
		{
			for (int off = 0; off < file.length; off += DOWNLOAD_CHUNK, Thread.sleep(20)) {
				if (record != Thread.currentThread())
					return;
				int n = Math.min(DOWNLOAD_CHUNK, file.length - off);
				int percent = (int) ((off + n) * 100L / file.length);
				s.write(4, pack(5, frameHead(0, percent - 1, n, 0), Arrays.copyOfRange(file, off, off + n), false));
			}
			Thread.sleep(1000); // the app writes what it got before it hears the end
			if (record == Thread.currentThread())
				playControl(20, 0);
		}

		void startTalk()
		{
			talk = true;
			thread(new Job() {
				public void run() throws IOException, InterruptedException {
					long heard = 0;
					while (talk) {
						byte[] p = s.read(2, 500);
						if (p != null && p.length >= 20) {
							unpack(p);
							heard += p.length - 20;
						}
					}
					DeviceStandIn.log(did + ": heard " + heard + " bytes of talk");
				}
			}).start();
		}

		void videoFrame(int channel, int frame, int ts) throws IOException
		{
			byte[] v = clip().get(frame % GOP);
			s.write(channel, pack(2, frameHead(3, frame % GOP == 0 ? 0 : 1, v.length, ts), v, true));
		}

		/** TICK_MS of a 440 Hz tone as ADPCM; the head carries the encoder's start state (0, 0). */
		void audioFrame(int channel, int ts) throws IOException
		{
			byte[] pcm = new byte[2 * 8 * TICK_MS];
			for (int i = 0; i < pcm.length; i += 2, toneSample++) {
				int v = (int) (6000 * Math.sin(2 * Math.PI * 440 * toneSample / 8000));
				pcm[i] = (byte) v;
				pcm[i + 1] = (byte) (v >> 8);
			}
			byte[] adpcm = new byte[pcm.length / 4];
			AdpcmCodec.encode(pcm, pcm.length, adpcm);
			s.write(channel, pack(3, frameHead(1280, 0, adpcm.length, ts), adpcm, true));
		}

		void reply(int type, byte[] payload) throws IOException
		{
			s.write(0, pack(4, head(type, payload.length), payload, true));
		}

		/** AVFrameHead: codec, sessions open, flag, size, timestamp. */
		byte[] frameHead(int codec, int flag, int size, int ts)
		{
			byte[] h = new byte[16];
			h[0] = (byte) codec;
			h[1] = (byte) (codec >> 8);
			h[2] = (byte) sessions;
			h[3] = (byte) flag;
			System.arraycopy(Packet.intToByteArray_Little(size), 0, h, 8, 4);
			System.arraycopy(Packet.intToByteArray_Little(ts), 0, h, 12, 4);
			return h;
		}

		/** AVIOCtrlHead / Ex_AuthHead: type, payload size. */
		byte[] head(int type, int size)
		{
			byte[] h = new byte[16];
			h[0] = (byte) type;
			h[1] = (byte) (type >> 8);
			h[2] = (byte) size;
			h[3] = (byte) (size >> 8);
			return h;
		}

		/** Stream head, the 16-byte head, the payload; encrypted: payload XORed, head AES-sealed. */
		byte[] pack(int streamType, byte[] head, byte[] payload, boolean encrypt)
		{
			byte[] p = new byte[20 + payload.length];
			System.arraycopy(Packet.intToByteArray_Little(16 + payload.length), 0, p, 0, 4);
			p[3] = (byte) streamType;
			System.arraycopy(head, 0, p, 4, 16);
			System.arraycopy(payload, 0, p, 20, payload.length);
			if (encrypt) {
				p[8] = (byte) (1 + random.nextInt(255));
				for (int i = 20; i < p.length; i++)
					p[i] ^= p[8];
				byte[] sealed = new byte[16];
				AESCodec.AES_Encrypt(128, Arrays.copyOfRange(p, 4, 20), 16, key, 16, sealed);
				System.arraycopy(sealed, 0, p, 4, 16);
			}
			return p;
		}

		/** Undoes the app's EncryptPacket in place. */
		void unpack(byte[] p)
		{
			byte[] head = new byte[16];
			AESCodec.AES_Decrypt(128, Arrays.copyOfRange(p, 4, 20), 16, key, 16, head);
			System.arraycopy(head, 0, p, 4, 16);
			for (int i = 20; i < p.length; i++)
				p[i] ^= p[8];
		}

		/** A thread, not yet started, that runs job until the session or the job ends. */
		Thread thread(final Job job)
		{
			Thread t = new Thread(did + " stream") {
				@Override
				public void run()
				{
					try {
						job.run();
					} catch (IOException e) {
						// the session is over
					} catch (InterruptedException e) {
						// stopped
					}
				}
			};
			t.setDaemon(true);
			return t;
		}
	}
}
