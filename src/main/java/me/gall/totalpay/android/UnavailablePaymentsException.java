package me.gall.totalpay.android;

/**
 * Thrown by TotalPayManager.pay when no payment can be offered: the channel id is not set up or
 * the channel is disabled.
 */
public class UnavailablePaymentsException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public UnavailablePaymentsException() {
		super("Payments are unavailable.");
	}
}
