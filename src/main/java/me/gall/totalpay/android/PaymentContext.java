package me.gall.totalpay.android;

import android.content.Context;

import org.json.JSONObject;

/**
 * What a payment channel gets from the screen that runs it: the screen, the billing being paid
 * and a way to post a message to the screen's handler.
 */
public interface PaymentContext {

	Context getContext();

	JSONObject getBilling();

	void sendUIMessage(int msgType, String msg);
}
