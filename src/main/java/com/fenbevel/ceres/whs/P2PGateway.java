/*
 * Keeps one P2P session per gateway and turns it into blocking request/reply calls plus a stream
 * of posted events. start_to_connect opens the session on its own thread and posts the outcome;
 * only after success does do_loop start the frame reader and the login. The reader is the only
 * consumer of incoming frames: replies go to the single caller parked in sendAndWaitReply, other
 * types are decrypted and posted. mSession is shared by all threads; disconnect setting it to -1
 * ends the reader, wakes any waiter and makes later sends give null.
 */
package com.fenbevel.ceres.whs;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.p2p.pppp_api.PPPP_APIs;

import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The P2P session to one alarm gateway. Frames on channel 0 both ways: a little-endian int with
 * the type in the top byte and the payload length below it, then the payload. 0x11 carries a
 * JSON command and its reply, 0x12 the device tree request and its reply, both AES-encrypted
 * when WHS.AES_ENABLE is set; 0x14 carries a piece of a firmware file; 0x20, 0x21 and 0x22 are
 * the gateway's own messages (next action, item status, device tree or arm link table).
 * What happens is posted to WHS's handler: 6 connected, 5 connect failed (arg1 the P2P error),
 * 8 logged in (obj the password), 9 refused, 2 link lost, 81 AES key reply, 83 upgrade reply,
 * 84/85 firmware sent or failed, and 10, 101, 1100 for the gateway's own messages.
 */
public class P2PGateway
{
	private static final String TAG = "P2PGateway";
	private static final byte CHANNEL = 0;
	private static final int TYPE_COMMAND = 0x11;
	private static final int TYPE_DEVICE_TREE = 0x12;
	private static final int TYPE_FIRMWARE = 0x14;
	private static final int TYPE_NEXT_ACTION = 0x20;
	private static final int TYPE_ITEM_STATUS = 0x21;
	private static final int TYPE_ITEM_TREE = 0x22;
	private static final int REPLY_TIMEOUT_MS = 10000;
	private static final int CONNECT_TRIES = 3;
	/**
	 * Each 0x14 frame carries at most 1024 bytes, so a 2500-byte file goes as 1024, 1024 and 452.
	 */
	private static final int FIRMWARE_PIECE = 1024;

	public String mGatewayDID;
	public String mGatewayPassword;
	public String mGatewayName;
	public boolean isAuth = false;
	public boolean isConnected = false;

	private final Handler mHandler;
	/**
	 * -1 means no session; volatile because connect, reader, login and sender threads all read it,
	 * and a change of value is how they learn the link is gone.
	 */
	private volatile int mSession = -1;
	private volatile boolean mClosing = false;
	/**
	 * Counts attempts across calls; only clearP2pCount resets it.
	 */
	private int mP2pCount = 0;

	/**
	 * Held for a whole request and its reply, so one request is outstanding at a time and the
	 * single reply slot belongs to the caller waiting on it.
	 */
	private final Object mSendLock = new Object();
	private final Object mReplyLock = new Object();
	private byte[] mReply = null;
	/**
	 * Guarded by mReplyLock; the reader stores a reply only while this is set, so 0x11 or 0x12
	 * frames that arrive with nobody waiting are dropped.
	 */
	private boolean mWaiting = false;

	/** initString: the P2P library's, which P2PDev.initAll has already given it. */
	public P2PGateway(Handler handler, String initString, String did, String password, String name)
	{
		mHandler = handler;
		mGatewayDID = did;
		mGatewayPassword = password;
		mGatewayName = name;
	}

	private void post(int what, int arg1, Object obj)
	{
		// Without a handler every event is silently dropped.
		if (mHandler != null)
			mHandler.obtainMessage(what, arg1, 0, obj).sendToTarget();
	}

	/**
	 * Connects on a thread of its own. A failed attempt is tried again after a second, up to
	 * three attempts since the last clearP2pCount(), except for an invalid DID.
	 */
	public void start_to_connect()
	{
		// Cleared so a connect following a disconnect is not aborted at once.
		mClosing = false;
		new Thread(new Runnable() {
			@Override
			public void run() {
				int handle;
				// do-while makes at least one attempt even when the count has reached three: after
				// three failures, a new call without clearP2pCount tries once (count 4) and stops.
				do {
					mP2pCount++;
					handle = PPPP_APIs.PPPP_Connect(mGatewayDID, (byte) 1, 0);
					Log.d(TAG, "connect " + mGatewayDID + " try " + mP2pCount + ": " + handle);
					// A handle, an invalid DID, -8 or a disconnect end the retries; any other
					// error waits a second and tries again.
					if (handle >= 0 || handle == PPPP_APIs.ERROR_PPPP_INVALID_ID || handle == -8 || mClosing)
						break;
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						break;
					}
				} while (mP2pCount < CONNECT_TRIES);

				if (handle >= 0 && !mClosing) {
					mSession = handle;
					isConnected = true;
					post(WHS.MSG_CONNECT_SUCCEED, 0, mGatewayDID);
				} else {
					// A handle obtained after disconnect() was called is closed, not kept, and the
					// failure is then posted with that non-negative handle as arg1.
					if (handle >= 0)
						PPPP_APIs.PPPP_Close(handle);
					post(WHS.MSG_CONNECT_FAILED, handle, mGatewayDID);
				}
			}
		}, "P2PGateway-connect").start();
	}

	public void clearP2pCount()
	{
		mP2pCount = 0;
	}

	/**
	 * Starts reading the gateway's frames and logs in with the password. Called on the main
	 * thread once connected, so the work runs on a thread.
	 */
	public void do_loop()
	{
		// Snapshot ties the reader to this session; after a reconnect mSession differs and the old
		// reader ends.
		final int session = mSession;
		if (session < 0)
			return;
		new Thread(new Runnable() {
			@Override
			public void run() {
				readLoop(session);
			}
		}, "P2PGateway-read").start();
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The reply comes through the reader started just above; a null password is sent
				// as the text "null", and any reply containing "ok" in quotes counts as success.
				String reply = command("login", "{\"password\":" + JSONObject.quote(String.valueOf(mGatewayPassword)) + "}");
				isAuth = reply != null && reply.contains("\"ok\"");
				if (isAuth)
					post(WHS.MSG_AUTH_OK, 0, mGatewayPassword);
				else
					post(WHS.MSG_AUTH_NOTOK, 0, mGatewayDID);
			}
		}, "P2PGateway-login").start();
	}

	public void disconnect()
	{
		// mClosing first, so the reader's exit check and the connect thread see a deliberate
		// close; mSession is cleared before the close so loops stop, and notifyAll wakes a waiting
		// sender, which then sees the changed session and returns null.
		mClosing = true;
		isAuth = false;
		isConnected = false;
		int session = mSession;
		mSession = -1;
		if (session >= 0)
			PPPP_APIs.PPPP_Close(session);
		synchronized (mReplyLock) {
			mReplyLock.notifyAll();
		}
	}

	private void readLoop(int session)
	{
		byte[] head = new byte[4];
		while (mSession == session) {
			int ret = readFully(session, head);
			// Nothing arrived in the read timeout: keep waiting for a header; the loop condition
			// rechecks the session.
			if (ret == PPPP_APIs.ERROR_PPPP_TIME_OUT)
				continue;
			if (ret < 0)
				break;
			// Example: bytes 20 00 00 11 give 0x11000020, type 0x11 and a 32-byte payload. A
			// zero-length payload reads as done at once.
			int info = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN).getInt();
			byte[] payload = new byte[info & 0xFFFFFF];
			// The payload read retries timeouts until it is complete or the session changes.
			while ((ret = readFully(session, payload)) == PPPP_APIs.ERROR_PPPP_TIME_OUT && mSession == session)
				;
			if (ret < 0)
				break;
			handleFrame(info >>> 24, payload);
		}
		// Only a drop not caused by disconnect() posts 2; disconnect sets mSession to -1, so a
		// deliberate close posts nothing.
		if (mSession == session && !mClosing) {
			Log.d(TAG, "link lost " + mGatewayDID);
			disconnect();
			post(WHS.MSG_DISCONNECT_FROM, 0, mGatewayDID);
		}
	}

	/** 0 when buf is full, -3 when nothing came within the timeout, another negative on error. */
	private int readFully(int session, byte[] buf)
	{
		int got = 0;
		while (got < buf.length) {
			// Sized to the bytes still missing; size[0] goes in as that count and is taken
			// afterwards as the bytes received.
			byte[] part = new byte[buf.length - got];
			int[] size = { part.length };
			int ret = PPPP_APIs.PPPP_Read(session, CHANNEL, part, size, 500);
			System.arraycopy(part, 0, buf, got, size[0]);
			got += size[0];
			// A timeout counts only when nothing at all has arrived; once part of buf is in,
			// timeouts keep reading, so a frame is never cut. Example: 2 of 4 header bytes, then a
			// timeout, and the loop continues.
			if (ret == PPPP_APIs.ERROR_PPPP_TIME_OUT && got == 0)
				return PPPP_APIs.ERROR_PPPP_TIME_OUT;
			if (ret < 0 && ret != PPPP_APIs.ERROR_PPPP_TIME_OUT)
				return ret;
			if (mSession != session)
				return -1;
		}
		return 0;
	}

	private void handleFrame(int type, byte[] payload)
	{
		switch (type) {
		case TYPE_COMMAND:
		case TYPE_DEVICE_TREE:
			// Command and device tree replies fill the same slot; the one-request-at-a-time lock
			// is what matches a reply to its request.
			synchronized (mReplyLock) {
				if (mWaiting) {
					mReply = payload;
					mReplyLock.notifyAll();
				}
			}
			break;
		case TYPE_NEXT_ACTION:
			// decrypt may give null when decryption fails, and that null is posted as obj.
			post(WHS.CMD_NEXTACTION, 0, decrypt(payload));
			break;
		case TYPE_ITEM_STATUS:
			post(WHS.CMD_ITEMSTATUS, 0, decrypt(payload));
			break;
		case TYPE_ITEM_TREE:
			post(WHS.MSG_JS_UPDATE_ITEM, 0, decrypt(payload));
			break;
		default:
			Log.w(TAG, "unknown frame type " + type);
		}
	}

	private static String decrypt(byte[] payload)
	{
		if (!WHS.AES_ENABLE)
			return new String(payload);
		String text = AESUtils.decryptAES(payload);
		// Decrypted text keeps its NUL fill until delTailString removes it.
		return text == null ? null : AESUtils.delTailString(text);
	}

	/**
	 * Sends the first len bytes of buf, a frame as WHS builds it, and waits for the gateway's
	 * reply. Gives the reply's payload, or null when there is no link or no reply in time.
	 */
	public byte[] sendAndWaitReply(ByteBuffer buf, int len)
	{
		synchronized (mSendLock) {
			int session = mSession;
			if (session < 0)
				return null;
			// The slot is cleared and mWaiting set before the write, so a reply arriving before
			// the wait begins is still kept.
			synchronized (mReplyLock) {
				mReply = null;
				mWaiting = true;
			}
			try {
				// buf must be array-backed, as ByteBuffer.allocate gives, with len within its
				// capacity.
				if (PPPP_APIs.PPPP_Write(session, CHANNEL, buf.array(), len) < 0)
					return null;
				long end = System.currentTimeMillis() + REPLY_TIMEOUT_MS;
				synchronized (mReplyLock) {
					long left;
					// Loops over early wakeups and ends on a reply, a session change or the
					// deadline; left must stay above 0 because wait(0) would wait with no limit.
					while (mReply == null && mSession == session && (left = end - System.currentTimeMillis()) > 0)
						mReplyLock.wait(left);
					return mReply;
				}
			} catch (InterruptedException e) {
				return null;
			} finally {
				// Cleared on every exit, so a reply arriving after a timeout is dropped rather
				// than taken for the next request.
				synchronized (mReplyLock) {
					mWaiting = false;
				}
			}
		}
	}

	/** Asks for the next part of a list: the same request, answered with the following part. */
	public byte[] loopWaitReply(ByteBuffer buf, int len)
	{
		// Same send and wait; the gateway decides which part of the list comes back.
		return sendAndWaitReply(buf, len);
	}

	/** Sends {"method":method,"param":param} and gives the reply's text, or null. */
	private String command(String method, String param)
	{
		// callid is the last six digits of the current time in milliseconds; param must already be
		// JSON text.
		return request("{\"callid\":\"" + System.currentTimeMillis() % 1000000 + "\",\"method\":\"" + method
				+ "\",\"param\":" + param + ",\"option\":{}}");
	}

	private String request(String json)
	{
		try {
			// Encrypted bodies are whole 16-byte blocks, so the length in the header is a multiple
			// of 16.
			byte[] body = WHS.AES_ENABLE ? AESUtils.encryptAES(json) : json.getBytes("UTF-8");
			ByteBuffer buf = ByteBuffer.allocate(body.length + 4).order(ByteOrder.LITTLE_ENDIAN);
			// Type in the top byte, length in the low 24 bits, which caps a body at 16 MiB minus
			// one.
			buf.putInt((TYPE_COMMAND << 24) + body.length);
			buf.put(body);
			byte[] reply = sendAndWaitReply(buf, body.length + 4);
			return reply == null ? null : decrypt(reply);
		} catch (Exception e) {
			Log.e(TAG, "request failed: " + e);
			return null;
		}
	}

	/** Sends the user's AES key command; the reply goes to WHS as 81. */
	public void sendUserAesKey(final String json)
	{
		new Thread(new Runnable() {
			@Override
			public void run() {
				// json is sent as given, so the caller builds the whole command; no reply posts
				// nothing.
				String reply = request(json);
				if (reply != null)
					post(WHS.MSG_GATEWAY_SAVE_AESKEY_RSP, 0, reply);
			}
		}, "P2PGateway-aeskey").start();
	}

	/** Asks whether the gateway takes a firmware of this size, md5 and version; reply as 83. */
	public void sendUpgradeRequest(final long size, final String md5, final String newVersion)
	{
		new Thread(new Runnable() {
			@Override
			public void run() {
				String reply = command("upgradeRequest", "{\"size\":" + size + ",\"md5\":" + JSONObject.quote(md5)
						+ ",\"version\":" + JSONObject.quote(String.valueOf(newVersion)) + "}");
				if (reply != null)
					post(WHS.MSG_SEND_UPGRADECMD_TO_GATEWAY_RSP, 0, reply);
			}
		}, "P2PGateway-upgrade").start();
	}

	/**
	 * Sends the firmware file in pieces, then asks the gateway whether it holds it whole. Blocks:
	 * WHS calls it on a thread of its own. Posts 84 when the gateway has it, else 85.
	 */
	public void sendUpgradeFirmware(String zipPath)
	{
		boolean ok = false;
		InputStream in = null;
		try {
			in = new FileInputStream(zipPath);
			byte[] piece = new byte[FIRMWARE_PIECE];
			int n;
			// Stops at the end of the file or when the session is gone.
			while (mSession >= 0 && (n = in.read(piece)) > 0) {
				ByteBuffer buf = ByteBuffer.allocate(n + 4).order(ByteOrder.LITTLE_ENDIAN);
				buf.putInt((TYPE_FIRMWARE << 24) + n);
				buf.put(piece, 0, n);
				// The lock is taken per piece, so another request can go out between two pieces.
				synchronized (mSendLock) {
					if (mSession < 0 || PPPP_APIs.PPPP_Write(mSession, CHANNEL, buf.array(), n + 4) < 0)
						break;
				}
			}
			// Asked after the last piece or a failed write; no reply, or no "ok" in it, posts 85.
			String reply = command("upgradeFirmware", "{}");
			ok = reply != null && reply.contains("\"ok\"");
		} catch (IOException e) {
			Log.e(TAG, "firmware: " + e);
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (IOException e) {
			}
		}
		post(ok ? WHS.MSG_SEND_UPGRADECMD_DOWNLOAD_COMPLETE : WHS.MSG_SEND_UPGRADECMD_DOWNLOAD_ERROR, 0, null);
	}

	/** Tells the gateway to start ("yes") or drop ("no") the firmware it holds. Does not block. */
	public void sendStartUpgradeCmd(final String yesno)
	{
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The reply is not read; the thread ends after the wait.
				command("startUpgrade", "{\"start\":" + JSONObject.quote(yesno) + "}");
			}
		}, "P2PGateway-start").start();
	}
}
