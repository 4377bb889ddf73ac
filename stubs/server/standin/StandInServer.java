package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the servers the app names by fixed host (the game's version and pay-report
 * servers, TotalPay's billing servers, Tinybee's tracker, Yeepay, the online check), none of
 * which can be had here. One JDK HttpServer on 127.0.0.1; {@link #start()} points Java's
 * http.proxyHost/http.proxyPort at it, so every fixed host reaches it with the full URL.
 * Each part of the app registers its paths in a class of its own beside this one.
 */
public class StandInServer {

	private final HttpServer server;
	/** What a run sets for the answers (for instance the newest version code). */
	public final Map<String, String> settings = new ConcurrentHashMap<String, String>();
	/** "METHOD full-URL" of every request, in the order they came. */
	public final List<String> seen = Collections.synchronizedList(new ArrayList<String>());
	/** The body of every request, in the same order as {@link #seen}. */
	public final List<String> bodies = Collections.synchronizedList(new ArrayList<String>());

	private StandInServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
	}

	/** Starts the server on a free port and points the app's HTTP requests at it. */
	public static StandInServer start() throws IOException {
		StandInServer s = new StandInServer();
		// Each part's paths (one line a part):
		TinybeeRoutes.register(s);
		TotalPayRoutes.register(s);
		PayRoutes.register(s);
		s.server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(s.port()));
		return s;
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/** Stops answering; the proxy setting stays, so the app's requests now fail as with no network. */
	public void stop() {
		server.stop(0);
	}

	/** Answers every request whose path starts with the prefix (the longest registered prefix wins). */
	public void route(String pathPrefix, final HttpHandler handler) {
		server.createContext(pathPrefix, new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				String body = body(ex);
				synchronized (seen) {
					seen.add(ex.getRequestMethod() + " " + ex.getRequestURI());
					bodies.add(body);
				}
				ex.setAttribute("body", body);
				try {
					handler.handle(ex);
				} finally {
					ex.close();
				}
			}
		});
	}

	/** The requests seen whose URL contains the text. */
	public List<String> seen(String part) {
		List<String> out = new ArrayList<String>();
		synchronized (seen) {
			for (String s : seen) {
				if (s.contains(part)) {
					out.add(s);
				}
			}
		}
		return out;
	}

	/** The request body, read once by {@link #route}. */
	public static String requestBody(HttpExchange ex) {
		return (String) ex.getAttribute("body");
	}

	private static String body(HttpExchange ex) throws IOException {
		InputStream in = ex.getRequestBody();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	public static void reply(HttpExchange ex, int code, String body) throws IOException {
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		ex.sendResponseHeaders(code, code == 304 ? -1 : b.length);
		if (code != 304) {
			OutputStream o = ex.getResponseBody();
			o.write(b);
		}
	}
}
