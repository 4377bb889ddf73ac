package com.bx.pay;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for WiiPay's BXPay SMS billing (the SDK cannot be had here): only the members the pay
 * wrapper calls. An item always needs paying ("pay"); a payment is never made here: it answers
 * "fail", or "error" when the developer's private data was not set.
 */
public class BXPay {

	public interface PayItemCallback {
		void payItem(Map<String, String> resultInfo);
	}

	public interface PayCallback {
		void pay(Map<String, String> resultInfo);
	}

	private Map<String, String> devPrivate;

	public BXPay(Context context) {
	}

	public void setDevPrivate(Map<String, String> devPrivate) {
		this.devPrivate = devPrivate;
	}

	public void payItem(String payCode, PayItemCallback callback) {
		callback.payItem(result(payCode, devPrivate == null ? "error" : "pay"));
	}

	public void pay(String payCode, PayCallback callback) {
		callback.pay(result(payCode, devPrivate == null ? "error" : "fail"));
	}

	private static Map<String, String> result(String payCode, String result) {
		Map<String, String> info = new HashMap<String, String>();
		info.put("payCode", payCode);
		info.put("result", result);
		return info;
	}
}
