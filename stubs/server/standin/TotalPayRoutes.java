package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the TotalPay SDK's servers: the channel server (totalpay.example/totalpayserver/),
 * the billing server (billing.totalpay.example/tpserver/), both also under test.*, and the online
 * check Util.testConnection makes (www.baidu.com). It takes no payment: escrow orders stay unpaid.
 * Settings: "totalpay.channel.CID"="disabled" answers 404 for that channel, "totalpay.isMobileProxy" and
 * "totalpay.isPopMsg" (1: the pay screen lists the channels instead of trying the charges first),
 * "totalpay.update.charges"/"totalpay.update.escrows" a JSON list served as the channel's newer
 * config (none: 404), "totalpay.refuse"="1" makes the billing server answer 503.
 */
public class TotalPayRoutes {

	private final StandInServer s;
	private final AtomicInteger ids = new AtomicInteger();
	private final Random random = new Random();
	/** Non-repeatable charges bought, by device uid (from the charge results synced). */
	private final Map<String, Set<String>> consumed = new ConcurrentHashMap<String, Set<String>>();

	private TotalPayRoutes(StandInServer s) {
		this.s = s;
	}

	static void register(StandInServer s) {
		final TotalPayRoutes r = new TotalPayRoutes(s);
		s.route("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				String host = ex.getRequestHeaders().getFirst("Host");
				if (host != null && host.startsWith("www.baidu.com")) {
					StandInServer.reply(ex, 200, "<html><title>百度一下</title></html>");
				} else {
					StandInServer.reply(ex, 404, "");
				}
			}
		});
		s.route("/totalpayserver/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				try {
					r.channelServer(ex, ex.getRequestURI().getPath().substring("/totalpayserver/".length()));
				} catch (JSONException e) {
					StandInServer.reply(ex, 400, e.toString());
				}
			}
		});
		s.route("/tpserver/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				try {
					r.billingServer(ex, ex.getRequestURI().getPath().substring("/tpserver/".length()));
				} catch (JSONException e) {
					StandInServer.reply(ex, 400, e.toString());
				}
			}
		});
	}

	private void channelServer(HttpExchange ex, String path) throws IOException, JSONException {
		String[] p = path.split("/");
		if (p.length == 2 && p[0].equals("channel")) {
			if ("disabled".equals(s.settings.get("totalpay.channel." + p[1]))) {
				StandInServer.reply(ex, 404, "");
				return;
			}
			JSONObject channel = new JSONObject();
			channel.put("channelName", "channel " + p[1]);
			channel.put("isUpdateBilling", s.settings.containsKey("totalpay.update.charges") ? 0 : 1);
			channel.put("isMobileProxy", Integer.parseInt(s.settings.getOrDefault("totalpay.isMobileProxy", "0")));
			channel.put("isPopMsg", Integer.parseInt(s.settings.getOrDefault("totalpay.isPopMsg", "0")));
			channel.put("popMsg", "");
			channel.put("consumerInfo", "");
			StandInServer.reply(ex, 200, channel.toString());
		} else if (p.length == 3 && p[0].equals("channel") && s.settings.containsKey("totalpay.update." + p[2])) {
			StandInServer.reply(ex, 200, s.settings.get("totalpay.update." + p[2]));
		} else if (path.equals("mobileProxy/randomCode")) {
			StandInServer.reply(ex, 200, String.valueOf(100000 + random.nextInt(900000)));
		} else if (p.length == 3 && p[0].equals("mobileProxy") && p[2].equals("order")) {
			StandInServer.reply(ex, 200, "{\"cliState\":0,\"paymentActAmt\":0}");
		} else {
			StandInServer.reply(ex, 404, "");
		}
	}

	private void billingServer(HttpExchange ex, String path) throws IOException, JSONException {
		if ("1".equals(s.settings.get("totalpay.refuse"))) {
			StandInServer.reply(ex, 503, "");
			return;
		}
		String body = StandInServer.requestBody(ex);
		if (path.equals("charges")) {
			JSONObject billing = new JSONObject(body);
			JSONArray charges = new JSONArray();
			JSONArray all = new JSONArray(asset("totalpay.conf"));
			Set<String> bought = consumed.getOrDefault(billing.optString("uid"), Collections.<String>emptySet());
			int left = billing.getInt("price");
			// The carrier's charges that make up the price, leaving out those bought that may be bought once.
			for (int i = 0; i < all.length(); i++) {
				JSONObject c = all.getJSONObject(i);
				if (c.getInt("TP_carrier") == billing.optInt("carrier") && c.getInt("TP_price") <= left
						&& !(bought.contains(c.getString("TP_fid")) && !c.getBoolean("TP_repeat"))) {
					charges.put(c);
					left -= c.getInt("TP_price");
				}
			}
			StandInServer.reply(ex, 200, new JSONObject().put("charges", charges)
					.put("escrows", new JSONArray(asset("escrow.conf"))).toString());
		} else if (path.equals("order")) {
			JSONObject billing = new JSONObject(body);
			StandInServer.reply(ex, 200, new JSONObject().put("orderid", billing.getString("orderid"))
					.put("id", ids.incrementAndGet()).toString());
		} else if (path.equals("result")) {
			new JSONObject(body).getString("orderid");
			StandInServer.reply(ex, 200, "ok");
		} else if (path.equals("sync")) {
			JSONObject result = new JSONObject(body);
			if (result.getString("code").equals("0") && !result.getBoolean("repeat")) {
				consumed.computeIfAbsent(result.getString("uid"), k -> ConcurrentHashMap.newKeySet())
						.add(result.getString("fid"));
			}
			StandInServer.reply(ex, 200, "ok");
		} else if (path.equals("records")) {
			String uid = java.net.URLDecoder.decode(ex.getRequestURI().getRawQuery().substring("uid=".length()), "UTF-8");
			StandInServer.reply(ex, 200, new JSONArray(consumed.getOrDefault(uid, ConcurrentHashMap.newKeySet())).toString());
		} else if (path.startsWith("tpbilling/")) {
			StandInServer.reply(ex, 200, "{\"serState\":\"2\",\"failRemark\":\"未收到付款\"}");
		} else {
			StandInServer.reply(ex, 404, "");
		}
	}

	/** The charge and escrow lists the app ships, which this server offers too. */
	private static String asset(String name) throws IOException {
		return new String(Files.readAllBytes(Paths.get("src/main/assets", name)), StandardCharsets.UTF_8);
	}
}
