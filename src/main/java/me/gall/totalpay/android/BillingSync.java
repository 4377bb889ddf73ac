package me.gall.totalpay.android;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import me.gall.totalpay.android.log.Logger2;
import me.gall.totalpay.android.log.PreferenceStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The outcome of each charge: which non-repeatable charges were already bought (kept in the
 * payment record prefs, merged with the server's record of this device) and the per-charge
 * results sent to the server (kept until sent).
 */
public class BillingSync {

	private static BillingSync instance;
	private Context context;


	public static synchronized BillingSync getInstance(Context context) {
		if (instance == null) {
			instance = new BillingSync();
		}
		instance.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		return instance;
	}

	/** A charge that may be bought once and was bought. */
	public boolean isConsumed(PaymentDetail detail) {
		return !detail.isRepeatable() && records().getBoolean(detail.getId(), false);
	}

	/**
	 * Records a charge's outcome (code "0" paid, else failed with err) and sends it off the
	 * caller's thread.
	 */
	public void syncResult(String code, PaymentDetail detail, JSONObject billing, String err) {
		if ("0".equals(code) && !detail.isRepeatable()) {
			records().edit().putBoolean(detail.getId(), true).commit();
		}
		final String key;
		final String body;
		try {
			JSONObject result = new JSONObject();
			result.put("orderid", billing == null ? null : billing.optString("orderid", null));
			result.put("uid", Util.getDeviceUniqueID(context));
			result.put("fid", detail.getId());
			result.put("type", detail.getType());
			result.put("price", detail.getPrice());
			result.put("repeat", detail.isRepeatable());
			result.put("code", code);
			result.put("err", err);
			result.put("time", System.currentTimeMillis());
			key = detail.getId() + "_" + result.getLong("time");
			body = result.toString();
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		kept().edit().putString(key, body).commit();
		Util.executeTask(new Runnable() {
			@Override
			public void run() {
				send(key, body);
			}
		});
	}

	/**
	 * Sends the kept charge results, then takes the server's record of the charges this device
	 * bought.
	 */
	public void syncRemote(Context context) {
		for (Map.Entry<String, ?> e : kept().getAll().entrySet()) {
			if (!send(e.getKey(), String.valueOf(e.getValue()))) {
				return;
			}
		}
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(BillingService.getServerUrl(context) + "records?uid="
					+ URLEncoder.encode(Util.getDeviceUniqueID(context), "UTF-8")).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				JSONArray fids = new JSONArray(Util.consumeStream(conn.getInputStream()));
				SharedPreferences.Editor editor = records().edit();
				for (int i = 0; i < fids.length(); i++) {
					editor.putBoolean(fids.getString(i), true);
				}
				editor.commit();
			}
		} catch (Exception e) {
			Logger2.logWarning(Util.getLogName(BillingSync.class), "Records not synced:" + e);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/** False when the server could not be reached. */
	private boolean send(String key, String body) {
		try {
			BillingService.post(BillingService.getServerUrl(context) + "sync", body);
			kept().edit().remove(key).commit();
		} catch (BillingService.ServerException e) {
			Logger2.logWarning(Util.getLogName(BillingSync.class), "Charge result refused:" + e);
		} catch (IOException e) {
			return false;
		}
		return true;
	}

	private SharedPreferences records() {
		return PreferenceStore.getInstance(context).getPaymentRecordPrefs();
	}

	private SharedPreferences kept() {
		return PreferenceStore.getInstance(context).getResultsExtraPrefs();
	}
}
