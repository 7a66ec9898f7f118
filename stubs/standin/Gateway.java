/*
 * Part of the device stand-in (see DeviceStandIn): plays an alarm gateway, one "gateway" line of
 * the devices file: kind, DID, password, firmware version, then the DIDs of the cameras it holds.
 * It speaks P2PGateway's framing on channel 0 (a little-endian int, the type in the top byte and
 * the length below, then the payload; JSON payloads AES-encrypted as AESUtils does), keeps a small
 * device tree, an arm link table, an event list, its AES key and firmware, and answers the
 * gateway search on UDP.
 */
package standin;

import com.fenbevel.ceres.whs.AESUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Iterator;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

class Gateway extends Device
{
	static final int TYPE_COMMAND = 0x11, TYPE_DEVICE_TREE = 0x12, TYPE_FIRMWARE = 0x14;
	static final int TYPE_NEXT_ACTION = 0x20, TYPE_ITEM_STATUS = 0x21, TYPE_ITEM_TREE = 0x22;
	static final int SEARCH_PORT = 12000;
	static final int EVENTS_A_PAGE = 5;

	private String version;
	private final String[] cameraDids;
	private JSONObject items;
	private int nextItemId;
	private JSONArray events;
	private boolean siren = false;
	private JSONObject armLinktable = new JSONObject();
	private String userKey = null;
	private static DatagramSocket searchSocket = null;

	Gateway(String[] fields)
	{
		super(fields);
		version = fields[3];
		cameraDids = new String[fields.length - 4];
		System.arraycopy(fields, 4, cameraDids, 0, cameraDids.length);
		reset();
	}

	/** The state of a gateway fresh from the factory, but for its cameras. */
	private synchronized void reset()
	{
		try {
			items = new JSONObject();
			events = new JSONArray();
			nextItemId = 1;
			addItem("Front door", "JSW-Door-0001", "", "", "Close");
			addItem("Hall motion", "JSW-PIR-0001", "", "", "Off");
			for (String did : cameraDids) {
				Device cam = DeviceStandIn.device(did);
				addItem("Camera " + did, "JSW-Camera-0001", did, cam == null ? "" : cam.password, "On");
			}
			long now = System.currentTimeMillis();
			for (int i = 0; i < 12; i++)
				events.put(new JSONObject().put("t", String.valueOf(now - i * 3600000L)).put("id", String.valueOf(1 + i % 2))
						.put("event", i % 2 == 0 ? "Open" : "Motion"));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private JSONObject addItem(String name, String fullmodelno, String did, String pw, String status) throws JSONException
	{
		String id = String.valueOf(nextItemId++);
		JSONObject item = new JSONObject().put("id", id).put("name", name).put("fullmodelno", fullmodelno)
				.put("did", did).put("password", pw).put("bind", "").put("status", status);
		items.put(id, item);
		return item;
	}

	private synchronized JSONObject tree() throws JSONException
	{
		JSONObject gw = new JSONObject().put("gateway_app_version", version).put("did", did);
		return new JSONObject().put("method", "devicejsontree").put("result", new JSONObject().put("gateway", gw).put("item", new JSONObject(items.toString())));
	}

	@Override
	void serve(Session s) throws IOException, InterruptedException
	{
		String key = null; // this session's AES key, found at login
		int eventPage = 0;
		ByteArrayOutputStream firmware = new ByteArrayOutputStream();
		JSONObject upgrade = null;
		while (true) {
			byte[] frame = s.read(0, 1000);
			if (frame == null || frame.length < 4)
				continue;
			ByteBuffer b = ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN);
			int info = b.getInt();
			int type = info >>> 24;
			byte[] payload = new byte[Math.min(info & 0xFFFFFF, frame.length - 4)];
			b.get(payload);
			try {
				if (type == TYPE_FIRMWARE) {
					firmware.write(payload);
					continue;
				}
				if (type == TYPE_DEVICE_TREE) {
					if (key != null)
						send(s, TYPE_DEVICE_TREE, tree().toString(), key);
					continue;
				}
				if (type != TYPE_COMMAND)
					continue;
				if (key == null)
					key = keyOf(payload);
				if (key == null)
					continue;
				JSONObject req;
				try {
					req = new JSONObject(decrypt(payload, key));
				} catch (Exception e) {
					continue;
				}
				String method = req.optString("method");
				JSONObject param = req.optJSONObject("param");
				if (param == null)
					param = new JSONObject();
				JSONObject reply = new JSONObject().put("method", method);
				if (method.equals("login")) {
					boolean ok = password.equals(param.optString("password"));
					reply.put("result", ok ? "ok" : "fail");
					send(s, TYPE_COMMAND, reply.toString(), key);
					while (!ok)
						s.read(0, 1000); // refused: nothing more is served until the app closes the session
					continue;
				}
				String push = null;
				int pushType = 0;
				synchronized (this) {
					if (method.equals("devicejsontree")) {
						reply = tree();
					} else if (method.equals("addItem")) {
						JSONObject item = addItem(param.optString("name", "New item"), param.optString("fullmodelno", "JSW-Door-0001"),
								param.optString("did"), param.optString("password"), "Close");
						reply.put("result", item);
						pushType = TYPE_ITEM_TREE;
					} else if (method.equals("removeItem")) {
						Object removed = items.remove(param.optString("id"));
						reply.put("result", removed == null ? "fail" : removed);
						pushType = removed == null ? 0 : TYPE_ITEM_TREE;
					} else if (method.equals("setItemOneStatus")) {
						JSONObject item = items.optJSONObject(param.optString("id"));
						if (item != null) {
							item.put("status", param.optString("status"));
							JSONObject source = new JSONObject().put("name", item.getString("name")).put("id", item.getString("id"))
									.put("value", item.getString("status"));
							push = new JSONObject().put("status", "itemStatus").put("source", source).toString();
							pushType = TYPE_ITEM_STATUS;
						}
						reply.put("result", item == null ? "fail" : "ok");
					} else if (method.equals("getMultiItemOneStatus")) {
						JSONObject result = new JSONObject();
						for (Iterator<String> it = items.keys(); it.hasNext();) {
							JSONObject item = items.getJSONObject(it.next());
							result.put(item.getString("id"), item.getString("status"));
						}
						reply.put("result", result);
					} else if (method.equals("getIpValue")) {
						// Every network setting here is a fixed loopback value. A real gateway
						// would report its own WAN address, netmask, router, DHCP state and DNS.
						reply.put("result", new JSONObject().put("wan_ip", "127.0.0.1\n").put("wan_netmask", "255.0.0.0")
								.put("wan_gateway", "127.0.0.1").put("dhcp_enable", "true").put("wan_dns", "127.0.0.1"));
					} else if (method.equals("getGatewaySiren")) {
						reply.put("result", new JSONObject().put("gatewaySiren", siren));
					} else if (method.equals("setGatewaySiren")) {
						siren = "true".equals(param.optString("onoff"));
						reply.put("result", "ok");
					} else if (method.equals("setArmLinktable")) {
						armLinktable = param;
						reply.put("result", "ok");
						push = new JSONObject().put("method", "getArmLinktable").put("result", armLinktable).toString();
						pushType = TYPE_ITEM_TREE;
					} else if (method.equals("getEventListMix")) {
						JSONArray page = new JSONArray();
						for (int i = eventPage * EVENTS_A_PAGE; i < events.length() && page.length() < EVENTS_A_PAGE; i++)
							page.put(events.get(i));
						eventPage = page.length() == 0 ? 0 : eventPage + 1;
						reply.put("result", page);
					} else if (method.equals("saveAESKey")) {
						userKey = param.optString("aeskey");
						reply.put("result", new JSONObject().put("saved", "yes").put("aeskey", userKey));
					} else if (method.equals("upgradeRequest")) {
						upgrade = param;
						firmware.reset();
						reply.put("upgrade", param.optLong("size") > 0 ? "accept" : "reject");
					} else if (method.equals("upgradeFirmware")) {
						boolean whole = upgrade != null && firmware.size() == upgrade.optLong("size")
								&& md5(firmware.toByteArray()).equalsIgnoreCase(upgrade.optString("md5"));
						reply.put("result", whole ? "ok" : "fail");
						if (!whole)
							upgrade = null;
					} else if (method.equals("startUpgrade")) {
						if (upgrade != null && "yes".equals(param.optString("start")))
							version = upgrade.optString("version", version);
						upgrade = null;
						reply.put("result", "ok");
					} else if (method.equals("resetfactory")) {
						reply.put("result", new JSONObject().put("result", "success"));
					} else {
						reply.put("result", "ok");
					}
				}
				send(s, TYPE_COMMAND, reply.toString(), key);
				if (pushType != 0)
					send(s, pushType, push != null ? push : tree().toString(), key);
				if (method.equals("addItem"))
					send(s, TYPE_NEXT_ACTION, new JSONObject().put("nextaction", "pair").put("id", reply.getJSONObject("result").getString("id")).toString(), key);
				if (method.equals("resetfactory")) {
					synchronized (this) {
						userKey = null;
						reset();
					}
					return;
				}
			} catch (JSONException e) {
				DeviceStandIn.log("gateway " + did + ": bad request: " + e);
			}
		}
	}

	/** The key the app speaks with: the user's key it saved, or the built-in one. */
	private String keyOf(byte[] payload)
	{
		String[] keys = { userKey, AESUtils.DEFAULT_AES_KEY };
		for (String k : keys) {
			if (k == null)
				continue;
			try {
				new JSONObject(decrypt(payload, k));
				return k;
			} catch (Exception e) {
				// not this one
			}
		}
		return null;
	}

	/** AES as the app frames it: one key of 16 characters, ECB, the text padded with zeros. */
	private static byte[] aes(int mode, String key, byte[] data) throws Exception
	{
		Cipher c = Cipher.getInstance("AES/ECB/NoPadding");
		c.init(mode, new SecretKeySpec(key.getBytes("UTF-8"), "AES"));
		return c.doFinal(data);
	}

	private static String decrypt(byte[] payload, String key) throws Exception
	{
		String text = new String(aes(Cipher.DECRYPT_MODE, key, payload), "UTF-8");
		int end = text.indexOf('\0');
		return end < 0 ? text : text.substring(0, end);
	}

	private static void send(Session s, int type, String json, String key) throws IOException
	{
		byte[] body;
		try {
			byte[] text = json.getBytes("UTF-8");
			body = aes(Cipher.ENCRYPT_MODE, key, Arrays.copyOf(text, (text.length + 15) / 16 * 16));
		} catch (Exception e) {
			throw new IOException(e);
		}
		ByteBuffer b = ByteBuffer.allocate(body.length + 4).order(ByteOrder.LITTLE_ENDIAN);
		b.putInt((type << 24) + body.length).put(body);
		s.write(0, b.array());
	}

	private static String md5(byte[] data)
	{
		try {
			StringBuilder sb = new StringBuilder();
			for (byte x : MessageDigest.getInstance("MD5").digest(data))
				sb.append(String.format("%02x", x));
			return sb.toString();
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Answers the app's gateway search for these gateways: "search_gateway:<ip>:<port>" on UDP
	 * port 12000 of this machine, answered by each gateway over TCP to the asker's port with
	 * "did,checksum,password".
	 */
	static synchronized void listenForSearch(final Gateway[] gateways) throws IOException
	{
		final DatagramSocket socket = new DatagramSocket(null);
		socket.setReuseAddress(true);
		socket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), SEARCH_PORT));
		searchSocket = socket;
		Thread t = new Thread("stand-in gateway search") {
			@Override
			public void run()
			{
				byte[] buf = new byte[256];
				while (!socket.isClosed()) {
					try {
						DatagramPacket p = new DatagramPacket(buf, buf.length);
						socket.receive(p);
						String[] parts = new String(p.getData(), 0, p.getLength(), "UTF-8").split(":");
						if (parts.length != 3 || !parts[0].equals("search_gateway"))
							continue;
						DeviceStandIn.log("gateway search from " + p.getAddress());
						for (Gateway g : gateways) {
							Socket reply = new Socket(p.getAddress(), Integer.parseInt(parts[2].trim()));
							OutputStream out = reply.getOutputStream();
							CRC32 crc = new CRC32();
							crc.update(g.did.getBytes("UTF-8"));
							out.write((g.did + "," + Long.toHexString(crc.getValue()) + "," + g.password).getBytes("UTF-8"));
							reply.close();
						}
					} catch (IOException e) {
						if (!socket.isClosed())
							DeviceStandIn.log("gateway search: " + e);
					} catch (NumberFormatException e) {
						DeviceStandIn.log("gateway search: bad request");
					}
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}

	static synchronized void stopSearch()
	{
		if (searchSocket != null)
			searchSocket.close();
		searchSocket = null;
	}
}
