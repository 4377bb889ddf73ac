package cn.solrelin.android.pay.connec;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import cn.solrelin.android.pay.common.Constant;
import cn.solrelin.android.pay.common.PreferUtil;
import cn.solrelin.android.pay.util.CommonFunc;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.UUID;

/**
 * Sends pay reports to the pay server. A report is Constant.sURL filled in this order:
 * 1 app key, 2 channel id, 3 package name, 4 company, 5 product id, 6 IMSI, 7 IMEI,
 * 8 unit price, 9 count, 10 state (Constant.PAY_STATE_*), 11 app version code, 12 date,
 * 13 Android SDK level, 14 device model, 15 SIM operator, 16 app name, 17 app version name,
 * 18 pay wrapper version (Constant.VERSION_CODE). Texts are URL-encoded; an unknown one is empty.
 * Each report is kept in PreferUtil until the server answers it. Call these off the UI thread.
 */
public class SMSPay {

	public static void sendMessage(Context context, String appKey, String channelId,
			int company, int proid, int univalent, int count, int state, String date) {
		String imsi = null;
		String imei = null;
		String operator = null;
		try {
			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			operator = tm.getSimOperator();
			imsi = tm.getSubscriberId();
			imei = tm.getDeviceId();
		} catch (Exception e) {
			e.printStackTrace();
		}
		int versionCode = 0;
		String versionName = null;
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			versionCode = info.versionCode;
			versionName = info.versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		String url = String.format(Locale.US, Constant.sURL, enc(appKey), enc(channelId),
				enc(context.getPackageName()), company, proid, enc(imsi), enc(imei), univalent,
				count, state, versionCode, enc(date), Build.VERSION.SDK_INT, enc(Build.MODEL),
				enc(operator), enc(CommonFunc.getAppName(context)), enc(versionName),
				enc(Constant.VERSION_CODE));
		String key = UUID.randomUUID().toString();
		PreferUtil.save(context, key, url);
		send(context, key, url);
	}

	/** Sends again every report kept in PreferUtil. */
	public static void resend(Context context) {
		for (String key : PreferUtil.getAllKey(context).toArray(new String[0])) {
			send(context, key, PreferUtil.getValue(context, key));
		}
	}

	// GETs the report; an answer from the server removes it from PreferUtil.
	private static void send(Context context, String key, String url) {
		int state = Constant.CONNEC_FAILED;
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				state = Constant.CONNEC_SUCCESS;
			}
			conn.disconnect();
		} catch (Exception e) {
			e.printStackTrace();
		}
		PreferUtil.delete(context, new Item(key, state));
	}

	private static String enc(String s) {
		try {
			return URLEncoder.encode(s == null ? "" : s, "UTF-8").replace("+", "%20");
		} catch (Exception e) {
			return "";
		}
	}
}
