package com.alipay.android;

import android.app.Activity;
import android.os.Handler;

/**
 * Stand-in for Alipay's secure payer (outside code: the Alipay app, a billing service). It takes
 * a signed order and answers later on the handler with a result string; this stand-in never takes
 * payment, so every order answers unpaid (resultStatus 4000).
 */
public class MobileSecurePayer {

	private static final long ANSWER_DELAY = 1000L;

	/** False when the order is not signed; otherwise the answer comes as message what. */
	public boolean pay(String payInfo, Handler handler, int what, Activity activity) {
		if (payInfo == null || !payInfo.contains("&sign=\"") || payInfo.contains("&sign=\"\"")) {
			return false;
		}
		handler.sendMessageDelayed(handler.obtainMessage(what,
				"resultStatus={4000};memo={订单支付失败};result={}"), ANSWER_DELAY);
		return true;
	}
}
