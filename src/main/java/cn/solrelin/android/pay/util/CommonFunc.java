/*
 * Reads per-company app keys and channel ids from the application's manifest meta-data. It also
 * supplies the app label and a timestamp, which are used when building pay reports.
 */
package cn.solrelin.android.pay.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import cn.solrelin.android.pay.common.Constant;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Per-company values from the manifest meta-data: TotalPay 1000 TP_CHANNEL_ID / TP_APP_KEY,
 * BX 1001 WIIPAY_CHANNEL_CODE / WIIPAY_APP_ID, MM 1003 MM_APP_ID / MM_APP_KEY.
 */
public class CommonFunc {

	public static String getChannelIDByCompany(Context context, int company) {
		switch (company) {
		case Constant.COM_CODE_TOTALPAY:
			return getMetaData(context, "TP_CHANNEL_ID");
		case Constant.COM_CODE_BX:
			return getMetaData(context, "WIIPAY_CHANNEL_CODE");
		case Constant.COM_CODE_MM:
			return getMetaData(context, "MM_APP_ID");
		}
		// Any other company code yields an empty string rather than null.
		return "";
	}

	public static String getAppKeyByCompany(Context context, int company) {
		switch (company) {
		case Constant.COM_CODE_TOTALPAY:
			return getMetaData(context, "TP_APP_KEY");
		case Constant.COM_CODE_BX:
			return getMetaData(context, "WIIPAY_APP_ID");
		case Constant.COM_CODE_MM:
			return getMetaData(context, "MM_APP_KEY");
		}
		return "";
	}

	public static String getAppName(Context context) {
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}

	/** The time now, as yyyyMMddHHmmss. */
	public static String getDate() {
		// Creates a new formatter on each call, so concurrent callers share no SimpleDateFormat
		// state. The output is always 14 digits, and Locale.US keeps the digits ASCII whatever the
		// device locale.
		return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
	}

	// A meta-data value as text, whatever its type (numbers are kept as Integer); "" when absent.
	private static String getMetaData(Context context, String name) {
		try {
			// Looks up the package's own info on every call; NameNotFoundException is caught and
			// treated like a missing key.
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle bundle = info.metaData;
			if (bundle != null && bundle.get(name) != null) {
				// String.valueOf turns a numeric value such as 1000 into "1000", so numeric ids
				// come back as digit strings.
				return String.valueOf(bundle.get(name));
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return "";
	}
}
