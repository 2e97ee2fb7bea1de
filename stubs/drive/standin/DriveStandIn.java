/*
 * Stand-in for Google Drive and its service-account sign-in, which can't be had here: a small HTTP
 * server on localhost:8770 for the tests and the launcher. POST /token answers the signed assertion
 * with a new access token. Drive v3 files.get, GET [/download]/drive/v3/files/{id}, answers for
 * the files under stubs/drive/files/{id}/{name}: the metadata (id, name) as JSON, and with
 * alt=media the content, honouring Range. A request without a token that it issued gets 401.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DriveStandIn {

	public static final int PORT = 8770;
	private static final File FILES = new File("stubs/drive/files");
	private static final Pattern FILE_PATH = Pattern.compile("(/download)?/drive/v3/files/([^/]+)");
	private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
	private static final Set<String> tokens = ConcurrentHashMap.newKeySet();
	private static HttpServer server;

	private DriveStandIn() {
	}

	/** Starts the server once; later calls find it running. */
	public static synchronized void start() throws IOException {
		if (server != null) {
			return;
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
		server.createContext("/token", DriveStandIn::token);
		server.createContext("/", DriveStandIn::files);
		server.start();
	}

	private static void token(HttpExchange exchange) throws IOException {
		String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		// Only checks that the two form fields are present; unlike Google's token endpoint, it
		// does not verify the assertion's signature or issuer, so any assertion gets a token.
		if (!form.contains("grant_type=") || !form.contains("assertion=")) {
			send(exchange, 400, "application/json", "{\"error\":\"invalid_request\"}".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String token = UUID.randomUUID().toString();
		tokens.add(token);
		send(exchange, 200, "application/json", ("{\"access_token\":\"" + token
				+ "\",\"token_type\":\"Bearer\",\"expires_in\":3600}").getBytes(StandardCharsets.UTF_8));
	}

	private static void files(HttpExchange exchange) throws IOException {
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		if (authorization == null || !tokens.contains(authorization.replaceFirst("^Bearer ", ""))) {
			error(exchange, 401, "Invalid Credentials");
			return;
		}
		Matcher path = FILE_PATH.matcher(exchange.getRequestURI().getPath());
		File[] held = path.matches() ? new File(FILES, path.group(2)).listFiles() : null;
		if (held == null || held.length != 1 || !held[0].isFile()) {
			error(exchange, 404, "File not found");
			return;
		}
		File file = held[0];
		String query = exchange.getRequestURI().getQuery();
		if (query == null || !Arrays.asList(query.split("&")).contains("alt=media")) {
			send(exchange, 200, "application/json", ("{\"kind\":\"drive#file\",\"id\":\"" + path.group(2)
					+ "\",\"name\":\"" + file.getName() + "\"}").getBytes(StandardCharsets.UTF_8));
			return;
		}
		byte[] content = Files.readAllBytes(file.toPath());
		String rangeHeader = exchange.getRequestHeaders().getFirst("Range");
		// Only the single bytes=first-last form is parsed; a suffix range such as bytes=-500,
		// which HTTP allows, fails the match and gets the whole file with 200.
		Matcher range = RANGE.matcher(rangeHeader == null ? "" : rangeHeader);
		if (!range.matches()) {
			send(exchange, 200, "application/octet-stream", content);
			return;
		}
		int first = Integer.parseInt(range.group(1));
		int last = range.group(2).isEmpty() ? content.length - 1
				: (int) Math.min(Long.parseLong(range.group(2)), content.length - 1);
		if (first > last) {
			exchange.getResponseHeaders().set("Content-Range", "bytes */" + content.length);
			error(exchange, 416, "Requested range not satisfiable");
			return;
		}
		exchange.getResponseHeaders().set("Content-Range", "bytes " + first + "-" + last + "/" + content.length);
		send(exchange, 206, "application/octet-stream", Arrays.copyOfRange(content, first, last + 1));
	}

	private static void error(HttpExchange exchange, int code, String message) throws IOException {
		send(exchange, code, "application/json", ("{\"error\":{\"code\":" + code + ",\"message\":\"" + message
				+ "\"}}").getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
