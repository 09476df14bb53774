package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the crash relay server behind api.crashrelay.example, which can't be had here.
 * It listens on 127.0.0.1:80 and takes POST /dispatch.php with a form body
 * request=<URL-encoded JSON> whose method is sendDispatch: the decoded JSON is kept in order and
 * printed, and the answer is 200 with the count kept so far. Anything else gets 400 with an empty
 * body. Run it alone: java stubs/CrashRelayStub.java
 */
public class CrashRelayStub {

	private final List<String> received = new ArrayList<>();
	private final HttpServer server;

	public CrashRelayStub(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** The JSON of each request kept, in the order received. */
	public synchronized List<String> received() {
		return new ArrayList<>(received);
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String json = body.startsWith("request=") ? URLDecoder.decode(body.substring("request=".length()), StandardCharsets.UTF_8) : "";
		byte[] answer = new byte[0];
		int status = 400;
		if ("POST".equals(exchange.getRequestMethod()) && "/dispatch.php".equals(exchange.getRequestURI().getPath())
				&& json.startsWith("{\"method\":\"sendDispatch\"")) {
			int count;
			synchronized (this) {
				received.add(json);
				count = received.size();
			}
			System.out.println("crash relay stand-in kept: " + json);
			answer = ("{\"status\":\"ok\",\"kept\":" + count + "}").getBytes(StandardCharsets.UTF_8);
			status = 200;
		}
		exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(answer);
		}
	}

	public static void main(String[] args) throws IOException {
		new CrashRelayStub(80);
		System.out.println("crash relay stand-in listening on 127.0.0.1:80");
	}
}
