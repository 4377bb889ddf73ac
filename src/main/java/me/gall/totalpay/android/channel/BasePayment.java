/*
 * Base for payment channels that holds a string tag and gives empty onResume and onPause hooks to
 * override.
 */
package me.gall.totalpay.android.channel;

public abstract class BasePayment implements PaymentHandler, PaymentHandler.ResultCallback {

	private String tag;

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	@Override
	public void onResume() {
	}

	@Override
	public void onPause() {
	}

}
