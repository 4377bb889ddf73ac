package me.gall.totalpay.android.channel;

import android.content.Intent;

/**
 * A payment channel that ignores the screen's life cycle.
 */
public abstract class BasePaymentAdapter implements PaymentHandler {

	@Override
	public void onResume() {
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onNewIntent(Intent intent) {
	}
}
