package me.gall.totalpay.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.gall.totalpay.android.channel.PaymentHandler;
import me.gall.totalpay.android.log.Logger2;
import me.gall.totalpay.android.log.PreferenceStore;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The billing server: local billings (one order id each), the charges and escrows offered for a
 * billing, escrow orders, and the result of each billing. A result that could not be sent is
 * kept in the result prefs until {@link #updateLocal()} sends it.
 */
public class BillingService {

	private static final String BASE_URL = "http://totalpay.example/totalpayserver/";
	private static final String BASE_URL_TEST = "http://test.totalpay.example/totalpayserver/";
	private static final String SERVER_URL = "http://billing.totalpay.example/tpserver/";
	private static final String SERVER_URL_TEST = "http://test.billing.totalpay.example/tpserver/";
	private static final String ORDER_SEQ = "ORDER_SEQ";

	private static final int SENT = 0;
	private static final int NETWORK_ERROR = 1;
	private static final int REFUSED = 2;

	private static BillingService instance;
	private Context context;
	private final Map<String, String> params = new ConcurrentHashMap<String, String>();


	public static synchronized BillingService getInstance(Context context) {
		if (instance == null) {
			instance = new BillingService();
		}
		instance.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		return instance;
	}

	public static String getBaseUrl(Context context) {
		return TotalPayManager.isTestMode(context) ? BASE_URL_TEST : BASE_URL;
	}

	public static String getServerUrl(Context context) {
		return TotalPayManager.isTestMode(context) ? SERVER_URL_TEST : SERVER_URL;
	}

	public static String getBillingName(JSONObject billing) throws JSONException {
		return billing.getString("productname");
	}

	public static String getProductId(JSONObject billing) throws JSONException {
		return billing.getString("productid");
	}

	/** An extra parameter sent with every order. */
	public void setParam(String key, String value) {
		params.put(key, value);
	}

	public void putParam(String key, String value) {
		setParam(key, value);
	}

	/**
	 * A new billing, kept locally under its order id: the time, a sequence number and a mark of
	 * the device, so that no two billings share an id.
	 */
	public JSONObject createBilling(int price, String cid, String product, String productType,
			String merOrderId) {
		JSONObject billing = new JSONObject();
		try {
			String orderId = newOrderId();
			billing.put("orderid", orderId);
			billing.put("cid", cid);
			billing.put("price", price);
			billing.put("productname", product);
			billing.put("producttype", productType);
			billing.put("productid", context.getPackageName());
			billing.put("merorderid", merOrderId);
			billing.put("uid", Util.getDeviceUniqueID(context));
			billing.put("carrier", Util.getCurrentCarrier());
			billing.put("os", Util.getOSVersion());
			billing.put("paymenttype", PaymentHandler.PAYMENT_TYPE_NOT_SET);
			billing.put("createtime", System.currentTimeMillis());
			billings().edit().putString(orderId, billing.toString()).commit();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return billing;
	}

	private synchronized String newOrderId() {
		SharedPreferences settings = PreferenceStore.getSettingPrefs(context);
		int seq = (settings.getInt(ORDER_SEQ, 0) + 1) % 10000;
		settings.edit().putInt(ORDER_SEQ, seq).commit();
		String device = Util.getMD5Msg(Util.getDeviceUniqueID(context));
		return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date()) + String.format(Locale.US, "%04d", seq)
				+ device.substring(0, 4);
	}

	/**
	 * Asks the server for the charges and escrows that can pay the billing:
	 * {"charges":[...],"escrows":[...]}.
	 */
	public JSONObject fetchCharges(JSONObject billing, String randomCode) throws IOException, JSONException {
		JSONObject request = new JSONObject(billing.toString());
		if (randomCode != null && randomCode.length() > 0) {
			request.put("randomcode", randomCode);
		}
		JSONObject response = new JSONObject(post(getServerUrl(context) + "charges", request.toString()));
		response.getJSONArray("charges");
		response.getJSONArray("escrows");
		return response;
	}

	public void createBilling(PaymentDetail detail, PaymentHandler.ResultCallback callback, JSONObject billing) {
		createOrder(detail, callback, billing);
	}

	/**
	 * Asks the server, off the caller's thread, for an order paying the billing through the
	 * escrow, then hands the order ({"orderid":...}) to callback.payWithOrder, or the error to
	 * callback.onError.
	 */
	public void createOrder(final PaymentDetail detail, final PaymentHandler.ResultCallback callback,
			final JSONObject billing) {
		Util.executeTask(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject request = new JSONObject(billing.toString());
					request.put("escrowid", detail.getId());
					request.put("escrowtype", detail.getType());
					request.put("amount", detail.getPrice());
					for (Map.Entry<String, String> e : params.entrySet()) {
						request.put(e.getKey(), e.getValue());
					}
					JSONObject order = new JSONObject(post(getServerUrl(context) + "order", request.toString()));
					order.getString("orderid");
					if (order.has("id")) {
						billing.put("id", order.get("id"));
					}
					callback.payWithOrder(order);
				} catch (Exception e) {
					callback.onError(e);
				}
			}
		});
	}

	public void reportResult(JSONObject billing, int state) {
		reportResult(billing, state, 0);
	}

	public void reportResult(JSONObject billing, int state, int paid) {
		reportResult(billing, state, paid, null);
	}

	public void reportResult(JSONObject billing, int state, int paid, String message) {
		reportResult(billing, state, paid, message, null);
	}

	/**
	 * Keeps the billing's result (state 1 paid, 4 failed, 5 cancelled) and sends it off the
	 * caller's thread; the callback, if any, hears on the main thread whether it was sent.
	 */
	public void reportResult(JSONObject billing, int state, int paid, String message,
			final PaymentActivity.UploadCallback callback) {
		final String key;
		final String body;
		try {
			JSONObject result = new JSONObject(billing.toString());
			result.put("state", state);
			result.put("paidamt", paid);
			result.put("message", message);
			result.put("reporttime", System.currentTimeMillis());
			key = billing.getString("orderid");
			body = result.toString();
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		results().edit().putString(key, body).commit();
		billings().edit().remove(key).commit();
		Util.executeTask(new Runnable() {
			@Override
			public void run() {
				final int outcome = send(key, body);
				if (callback != null) {
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							if (outcome == SENT) {
								callback.onUploadComplete();
							} else if (outcome == NETWORK_ERROR) {
								callback.onUploadNetworkError();
							} else {
								callback.onUploadFailure();
							}
						}
					});
				}
			}
		});
	}

	/** Sends every kept result again; those the server takes are dropped. */
	public void updateLocal() {
		for (Map.Entry<String, ?> e : results().getAll().entrySet()) {
			if (send(e.getKey(), String.valueOf(e.getValue())) == NETWORK_ERROR) {
				return;
			}
		}
	}

	private int send(String key, String body) {
		try {
			post(getServerUrl(context) + "result", body);
			results().edit().remove(key).commit();
			return SENT;
		} catch (ServerException e) {
			Logger2.logWarning(Util.getLogName(BillingService.class), "Result refused:" + e);
			return REFUSED;
		} catch (IOException e) {
			Logger2.logWarning(Util.getLogName(BillingService.class), "Result not sent:" + e);
			return NETWORK_ERROR;
		}
	}

	private SharedPreferences results() {
		return PreferenceStore.getInstance(context).getResultsPrefs();
	}

	private SharedPreferences billings() {
		return PreferenceStore.getInstance(context).getBillingPrefs();
	}

	/** A server's answer other than 200. */
	static final class ServerException extends IOException {
		private static final long serialVersionUID = 1L;

		ServerException(int code) {
			super("responseCode:" + code);
		}
	}

	/** POSTs the JSON body and answers the body of a 200 reply. */
	static String post(String url, String body) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.addRequestProperty("content-type", "application/json");
			OutputStream out = conn.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new ServerException(code);
			}
			return Util.consumeStream(conn.getInputStream());
		} finally {
			conn.disconnect();
		}
	}
}
