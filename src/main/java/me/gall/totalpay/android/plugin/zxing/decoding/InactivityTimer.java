/*
 * Keeps one delayed finish pending on the main looper. The constructor schedules it, each
 * onActivity call pushes it back by the full five minutes, and shutdown cancels it; after that,
 * only a new onActivity call schedules it again.
 */
package me.gall.totalpay.android.plugin.zxing.decoding;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Finishes the scanner screen after five minutes without activity.
 */
public final class InactivityTimer {

	static final long INACTIVITY_DELAY_MS = 5 * 60 * 1000L;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable finisher;

	public InactivityTimer(final Activity activity) {
		finisher = new Runnable() {
			public void run() {
				activity.finish();
			}
		};
		onActivity();
	}

	public void onActivity() {
		handler.removeCallbacks(finisher);
		handler.postDelayed(finisher, INACTIVITY_DELAY_MS);
	}

	public void shutdown() {
		handler.removeCallbacks(finisher);
	}
}
