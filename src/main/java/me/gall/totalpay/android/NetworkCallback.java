package me.gall.totalpay.android;

/**
 * Hears the outcome of a network check (Util.testConnection) and of the "no network" dialog.
 */
public abstract class NetworkCallback {

	/** The network is still missing: check again (usually shows the dialog again). */
	public abstract void recheck();

	/** The network is back. */
	public abstract void onConnected();

	/** The user gave up, or the check timed out. */
	public abstract void cancel();

	public void onSuccess() {
		onConnected();
	}

	public void onFailure() {
		recheck();
	}
}
