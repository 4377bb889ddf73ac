package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

/**
 * Stand-in for the game's pay-report server (Constant.sURL, http://pay.example/smspay/...) and
 * version server (CheckVersion, http://update.plumber.example/checkversion/...). A report is
 * answered 200; the version path answers settings "version" with a download address, or 404
 * while the run has set no version.
 */
class PayRoutes {

	static void register(final StandInServer s) {
		s.route("/smspay/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				StandInServer.reply(ex, 200, "ok");
			}
		});
		s.route("/checkversion/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				String version = s.settings.get("version");
				if (version == null) {
					StandInServer.reply(ex, 404, "no version");
					return;
				}
				StandInServer.reply(ex, 200, "{\"version\":" + Integer.parseInt(version)
						+ ",\"url\":\"http://update.plumber.example/download/plumber.apk\"}");
			}
		});
	}
}
