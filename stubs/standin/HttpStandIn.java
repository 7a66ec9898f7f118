/*
 * HTTP stand-in on loopback for the push registration server (/apns.php, CommonUtilities.SERVER_URL)
 * and the gateway firmware server (ProjectDefineValue.FW_SERVER_DOMAIN_NAME): /apns.php records
 * the query parameters of each request it gets; any other path is a file under the folder
 * (e.g. download/gateway_version.json, download/gateway.zip). The start and the tests run it in
 * their own process, with whs.push.url and whs.fw.host pointing at its port.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class HttpStandIn {

	/** The parameters of each /apns.php request, in order. */
	public static final BlockingQueue<Map<String, String>> registrations = new LinkedBlockingQueue<Map<String, String>>();

	private static HttpServer server;

	public static synchronized void start(int port, final File folder) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				String path = ex.getRequestURI().getPath();
				if (path.equals("/apns.php")) {
					Map<String, String> params = new LinkedHashMap<String, String>();
					String query = ex.getRequestURI().getRawQuery();
					for (String pair : query == null ? new String[0] : query.split("&")) {
						int eq = pair.indexOf('=');
						params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
								eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
					}
					reply(ex, 200, ("{\"result\":\"ok\",\"cmd\":\"" + params.get("cmd") + "\"}").getBytes("UTF-8"));
					System.out.println("apns: " + params);
					registrations.add(params);
					return;
				}
				File file = new File(folder, path);
				if (!file.isFile()) {
					reply(ex, 404, "not found".getBytes("UTF-8"));
					return;
				}
				reply(ex, 200, Files.readAllBytes(file.toPath()));
			}
		});
		server.start();
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	private static void reply(HttpExchange ex, int code, byte[] body) throws IOException {
		ex.sendResponseHeaders(code, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}
}
