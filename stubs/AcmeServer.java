// Stand-in for the hosts that the Acme Connectivity Tester calls and that can't be reached here: the
// Acme community server (getVersion, getDataCenters, addTest), the external-IP check and the
// geolocation service. The program reaches the last two through the JVM's http.proxyHost and
// http.proxyPort settings, so they are told apart by the Host header.
//
// Start: java stubs/AcmeServer.java PORT [DIR] [VERSIONS]
//   listens on 127.0.0.1:PORT only;
//   DIR (default stubs/data) holds versions.txt (the supported versions, e.g. "2.5,3.0,"),
//   datacenters.json and geo.csv (ip,country,region,city,zip); each test that addTest receives is
//   appended to DIR/tests.log, one line each;
//   VERSIONS, when given, is served instead of versions.txt (e.g. "2.5," makes 3.0 obsolete).

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AcmeServer {

	static Path dir;
	static String versions;

	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args[0]);
		dir = Path.of(args.length > 1 ? args[1] : "stubs/data");
		versions = args.length > 2 ? args[2] : null;
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", AcmeServer::handle);
		server.start();
		System.out.println("Acme stand-in on 127.0.0.1:" + port + ", data in " + dir);
	}

	static void handle(HttpExchange exchange) throws IOException {
		String body;
		int status = 200;
		try {
			body = answer(exchange);
			if (body == null) {
				status = 404;
				body = "Not found";
			}
		} catch (Exception e) {
			status = 500;
			body = e.toString();
		}
		byte[] bytes = (body + "\n").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	static String answer(HttpExchange exchange) throws IOException {
		String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
		if (host.equals("checkip.amazonaws.com") || host.equals("myexternalip.com")) {
			return exchange.getRemoteAddress().getAddress().getHostAddress();
		}
		if (host.equals("api.ipstack.com")) {
			return locate(path.substring(1));
		}
		if ("getVersion".equals(query.get("CMD"))) {
			return versions != null ? versions : Files.readString(dir.resolve("versions.txt")).trim();
		}
		if ("getDataCenters".equals(query.get("CMD"))) {
			// The program reads only the first line of the answer.
			return String.join("", Files.readAllLines(dir.resolve("datacenters.json")));
		}
		if (path.endsWith("/addTest/")) {
			StringBuilder line = new StringBuilder();
			for (Map.Entry<String, String> param : query.entrySet()) {
				line.append(line.length() == 0 ? "" : "\t").append(param.getKey()).append('=').append(param.getValue());
			}
			Files.writeString(dir.resolve("tests.log"), line + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
			return "Test recorded";
		}
		return null;
	}

	// The location of ip from geo.csv; an address that isn't there gets an answer without location.
	static String locate(String ip) throws IOException {
		String[] keys = {"country_name", "region_name", "city", "zipcode"};
		String[] values = new String[keys.length];
		List<String> rows = Files.readAllLines(dir.resolve("geo.csv"));
		for (String row : rows) {
			String[] cells = row.split(",", -1);
			if (cells[0].trim().equals(ip) && cells.length > keys.length) {
				for (int i = 0; i < keys.length; i++) {
					values[i] = cells[i + 1].trim();
				}
			}
		}
		StringBuilder json = new StringBuilder("{\"ip\":" + quote(ip));
		for (int i = 0; i < keys.length; i++) {
			json.append(",\"").append(keys[i]).append("\":").append(quote(values[i]));
		}
		return json.append('}').toString();
	}

	static String quote(String s) {
		return s == null ? "null" : "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	// The query's parameters in their order, percent-decoded ("+" stays as it is).
	static Map<String, String> parse(String rawQuery) {
		Map<String, String> params = new LinkedHashMap<>();
		if (rawQuery == null) {
			return params;
		}
		for (String pair : rawQuery.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			params.put(decode(key), decode(value));
		}
		return params;
	}

	static String decode(String s) {
		return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
	}
}
