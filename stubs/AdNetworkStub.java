// Stand-in for the ad network's API, which is not rebuilt here. POST /api.php takes the form that
// the wallpaper's blacklist calls send and keeps each appId's IMEI blacklist in memory:
// add_imei_black adds the imei, remove_imei_black removes it. Every request is printed and
// answered 200.
// Run by hand: java stubs/AdNetworkStub.java [port]   (127.0.0.1, port 80 by default)
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AdNetworkStub {
	private final Map<String, Set<String>> blacklists = new ConcurrentHashMap<>();
	private final HttpServer server;

	public AdNetworkStub(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/api.php", this::handle);
		server.start();
	}

	public Set<String> blacklist(String appId) {
		return blacklists.getOrDefault(appId, Set.of());
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			String[] nameValue = pair.split("=", 2);
			form.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
					nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
		}
		System.out.println(exchange.getRequestMethod() + " /api.php " + form);

		if ("POST".equals(exchange.getRequestMethod()) && form.containsKey("appId")) {
			Set<String> blacklist = blacklists.computeIfAbsent(form.get("appId"), appId -> ConcurrentHashMap.newKeySet());
			String imei = form.getOrDefault("imei", "");
			if ("add_imei_black".equals(form.get("action")))
				blacklist.add(imei);
			else if ("remove_imei_black".equals(form.get("action")))
				blacklist.remove(imei);
		}

		byte[] answer = "OK".getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, answer.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(answer);
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
		new AdNetworkStub(port);
		System.out.println("Ad-network stand-in listening on 127.0.0.1:" + port);
	}
}
