package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for Tinybee's tracker (http://tracker.example/, sandbox http://test.vendor.example/tinybee/):
 * events and registrations are accepted, custom parameters answer the run's settings named
 * "tinybee.param.<name>", and update/info answers the run's "tinybee.update" (the update info as
 * JSON: TITLE, VIEW, CONTENT, URL_TYPE, URL, VERSION, FORCE) or 304 when none is set.
 */
final class TinybeeRoutes {

	static void register(final StandInServer s) {
		for (String base : new String[] {"/", "/tinybee/"}) {
			s.route(base + "analysis/", new HttpHandler() {
				public void handle(HttpExchange ex) throws IOException {
					StandInServer.reply(ex, 200, "{}");
				}
			});
			s.route(base + "analysis/_TB_register", new HttpHandler() {
				public void handle(HttpExchange ex) throws IOException {
					StandInServer.reply(ex, 201, "{\"UUID\":\"" + UUID.randomUUID() + "\"}");
				}
			});
			s.route(base + "customparameters/", new HttpHandler() {
				public void handle(HttpExchange ex) throws IOException {
					StringBuilder json = new StringBuilder("{");
					for (Map.Entry<String, String> e : s.settings.entrySet()) {
						if (e.getKey().startsWith("tinybee.param.")) {
							json.append(json.length() > 1 ? "," : "").append(quote(e.getKey().substring(14)))
									.append(':').append(quote(e.getValue()));
						}
					}
					StandInServer.reply(ex, 200, json.append('}').toString());
				}
			});
			s.route(base + "update/info", new HttpHandler() {
				public void handle(HttpExchange ex) throws IOException {
					String update = s.settings.get("tinybee.update");
					StandInServer.reply(ex, update == null ? 304 : 200, update == null ? "" : update);
				}
			});
		}
	}

	private static String quote(String v) {
		return "\"" + v.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
}
