// Stand-in for the Diamond configuration server, which can't be had here: just enough of its HTTP
// protocol for the real diamond-client on loopback. The config of (dataId, group) is the content
// of the file <folder>/<group>/<dataId>, read at each request; edit a file to change a value.
// Run: java stubs/DiamondServer.java <port> <folder>
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.Executors;

public class DiamondServer {

	static final Charset GBK = Charset.forName("GBK");

	static Path folder;

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		folder = Path.of(args[1]);
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/diamond-server/diamond", exchange -> reply(exchange, 200, "localhost:" + port));
		server.createContext("/diamond-server/config.co", DiamondServer::config);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		System.out.println("Diamond stand-in on localhost:" + port + ", serving " + folder.toAbsolutePath());
	}

	static void config(HttpExchange exchange) throws IOException {
		if ("GET".equals(exchange.getRequestMethod())) {
			Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
			String content = read(query.get("dataId"), query.get("group"));
			reply(exchange, content == null ? 404 : 200, content == null ? "config data not exist" : content);
			return;
		}
		String probes = form(new String(exchange.getRequestBody().readAllBytes(), GBK)).getOrDefault("Probe-Modify-Request", "");
		long timeout = Long.parseLong(exchange.getRequestHeaders().getFirst("longPullingTimeout"));
		long deadline = System.currentTimeMillis() + timeout - 1000;
		StringBuilder changed = new StringBuilder();
		do {
			for (String probe : probes.split("\u0001")) {
				String[] parts = probe.split("\u0002", -1);
				if (parts.length >= 3 && !md5(read(parts[0], parts[1])).equals(parts[2])) {
					changed.append(parts[0]).append('\u0002').append(parts[1]).append('\u0001');
				}
			}
			if (changed.length() > 0) {
				break;
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				break;
			}
		} while (System.currentTimeMillis() < deadline);
		reply(exchange, 200, URLEncoder.encode(changed.toString(), GBK));
	}

	static String read(String dataId, String group) throws IOException {
		Path file = folder.resolve(group).resolve(dataId);
		return Files.isRegularFile(file) ? Files.readString(file) : null;
	}

	static String md5(String content) {
		if (content == null) {
			return "";
		}
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(content.getBytes(GBK)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static Map<String, String> form(String encoded) {
		Map<String, String> values = new HashMap<>();
		for (String pair : encoded == null ? new String[0] : encoded.split("&")) {
			String[] keyValue = pair.split("=", 2);
			values.put(URLDecoder.decode(keyValue[0], GBK),
			  keyValue.length > 1 ? URLDecoder.decode(keyValue[1], GBK) : "");
		}
		return values;
	}

	static void reply(HttpExchange exchange, int status, String body) throws IOException {
		// The client reads every answer as GBK, as its requests say.
		byte[] bytes = body.getBytes(GBK);
		exchange.getResponseHeaders().set("Content-Type", "text/plain;charset=GBK");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}
}
