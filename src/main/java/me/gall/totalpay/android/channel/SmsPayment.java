/*
 * Pays by sending a text message whose number and body come from the payment detail. sendSms
 * registers receivers for the sent and delivered broadcasts, sends the message with matching
 * PendingIntents and starts an 18 second timeout. The sent result or the timeout then reaches
 * onSmsSuccess, onSmsError or onSmsNotPermitted. Each of these reports the outcome through
 * BillingSync before telling the listener. The timeout task belongs to one instance but runs on a
 * Timer thread shared by all instances.
 */
package me.gall.totalpay.android.channel;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeoutException;

import me.gall.totalpay.android.BillingSync;
import me.gall.totalpay.android.PaymentContext;
import me.gall.totalpay.android.PaymentDetail;
import me.gall.totalpay.android.TotalPayManager;
import me.gall.totalpay.android.Util;
import me.gall.totalpay.android.log.Logger2;

import org.json.JSONObject;

/**
 * 通过发送短信完成的话费支付.
 */
public class SmsPayment extends BasePaymentAdapter {

	/**
	 * Action prefixes; the number and send time are appended to give each message its own action.
	 */
	public static final String SMS_SENT_ACTION = "me.gall.totalpay.sms_sent";
	public static final String SMS_DELIVERED_ACTION = "me.gall.totalpay.sms_delievered";
	private static final String SMS_TIMEOUT_COUNT = "SMS_TIMEOUT_COUNT";

	/**
	 * One static Timer thread serves all instances; each instance keeps only its own pending task
	 * in timeoutTask.
	 */
	private static final Timer timeoutTimer = new Timer(SMS_TIMEOUT_COUNT);
	private TimerTask timeoutTask;

	public static interface SmsCallback {
		void onTimeout();

		void onSent();

		void error(String errorCode);

	}

	@Override
	public void pay2(final PaymentContext pc, final PaymentDetail detail,
			final TotalPayManager.TotalPayListener listener) {

		// If this security package is installed, the payment fails at once and nothing is sent.
		if (Util.isApplicationInstalled(pc.getContext(), "com.lbe.security")) {
			Logger2.logDebug(Util.getLogName(getClass()), "Oooops,lbe is installed.Fail at once." + detail.getId());
			listener.onFail("请先卸载LBE安全大师，该软件会导致支付功能异常", detail);
			return;
		}

		// 发送短信
		String number = detail.getParam("address");
		String text = detail.getParam("content");
		// The three callback outcomes map to the three result methods below, all with the same
		// billing and detail.
		sendSms(pc.getContext(), number, text, new SmsCallback() {

			@Override
			public void onTimeout() {
				// A timeout is reported like a refused send, with a TimeoutException whose message
				// becomes the failure reason.
				onSmsNotPermitted(pc.getContext(), pc.getBilling(), detail, listener,
						new TimeoutException("发送短信超时"));
			}

			@Override
			public void onSent() {
				onSmsSuccess(pc.getContext(), pc.getBilling(), listener, detail);
			}

			@Override
			public void error(String code) {
				onSmsError(pc.getContext(), pc.getBilling(), listener, detail, code);
			}
		});
	}

	public void sendSms(Context ctx, String number, String text, final SmsCallback callback) {
		// The same timestamp goes into both broadcast actions and into the receivers, so each send
		// listens only for its own broadcasts.
		final long now = System.currentTimeMillis();
		try {

			// Receivers are registered before sending so the sent broadcast has somewhere to
			// arrive. A missing SEND_SMS permission throws here and nothing is sent.
			registerSmsReceivers(ctx, number, text, now, callback);

			Util.sendTextMessage(ctx, number, text, sentIntent(ctx, number, now),
					deliveredIntent(ctx, number, now));

			// The 18 second countdown starts only after the send call returns.
			startTimeout(callback);

		} catch (Exception e) {
			e.printStackTrace();
			// Any exception, including the permission error, reaches the callback's error with the
			// exception message.
			if (callback != null) {
				callback.error(e.getMessage());
			}
		}
	}

	public void onSmsNotPermitted(Context ctx, JSONObject billing, PaymentDetail detail,
			final TotalPayManager.TotalPayListener listener, Exception e) {
		Logger2.logDebug(Util.getLogName(getClass()), "smsNotPermitted");
		// Status "1" marks a failure in the sync call, as in onSmsError; onSmsSuccess sends "0".
		BillingSync.getInstance(ctx).syncResult("1", detail, billing, e.getMessage());
		listener.onFail(e.getMessage(), detail);
	}

	public void onSmsSuccess(Context ctx, JSONObject billing, TotalPayManager.TotalPayListener listener,
			PaymentDetail detail) {
		BillingSync.getInstance(ctx).syncResult("0", detail, billing, null);
		// 3: 电信
		if (Util.getCurrentCarrier() == TotalPayManager.CARRIER_TELECOM) {
			Logger2.logDebug(Util.getLogName(getClass()), "sigh, cold down extra 20s because of telecom!");
			// Blocks the calling thread for 20000 ms before onSuccess is called.
			SystemClock.sleep(20000L);
		}
		// Success is reported only when both listener and detail are present.
		if (listener != null && detail != null) {
			listener.onSuccess(detail);
		}
	}

	private void startTimeout(final SmsCallback callback) {
		// Cancelling first keeps at most one pending timeout per instance, so a second sendSms on
		// the same instance replaces the first one's timeout.
		cancelTimeout();
		this.timeoutTask = new TimerTask() {
			@Override
			public void run() {
				if (callback != null) {
					// Runs on the Timer thread, not on the thread that called sendSms.
					callback.onTimeout();
				}
			}
		};
		// 18 * 1000 = 18000 ms.
		timeoutTimer.schedule(timeoutTask, 18 * 1000);
	}

	private void cancelTimeout() {
		if (this.timeoutTask != null) {
			this.timeoutTask.cancel();
		}
		this.timeoutTask = null;
	}

	private void registerSmsReceivers(final Context ctx, final String address, final String content,
			final long now, final SmsCallback callback) throws Exception {

		// Checked before any receiver is registered, so a refusal leaves no receiver behind.
		if (ctx.checkCallingOrSelfPermission(Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
			cancelTimeout();
			throw new SecurityException("Not have the SEND_SMS permission.");
		}
		Util.registerReceiver(ctx, SMS_SENT_ACTION + address + now, new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The registered action joins prefix, number and time. With number "12345" and
				// time 1000 it is SMS_SENT_ACTION + "123451000".
				if (intent.getAction().equals(SMS_SENT_ACTION + address + now)) {

					// Stops the timeout from also reporting once the sent result is known.
					cancelTimeout();

					// Each receiver handles one matching broadcast and then unregisters itself by
					// its action.
					Util.unregisterReceiver(context, intent.getAction());
					int code = getResultCode();
					if (code == Activity.RESULT_OK) {
						Logger2.logDebug(Util.getLogName(getClass()), "Sent Success!");
						// onSent, which leads to onSmsSuccess and its possible 20 second wait, is
						// handed to Util.executeTask rather than run inside onReceive.
						Util.executeTask(new Runnable() {
							@Override
							public void run() {
								if (callback != null) {
									callback.onSent();
								}
							}
						});
					} else {
						Logger2.logWarning(Util.getLogName(getClass()), "Sent ResultCode:" + code);
						if (callback != null) {
							// The raw result code becomes the error text, so a code of 2 reaches
							// the listener as 错误代码(2) through onSmsError.
							callback.error(String.valueOf(code));
						}
					}
				}
				Logger2.logDebug(Util.getLogName(getClass()), "Sent?" + intent.getAction() + " code="
						+ getResultCode() + " data=" + getResultData());
			}
		});
		// The delivery report is only logged and does not affect the payment result.
		Util.registerReceiver(ctx, SMS_DELIVERED_ACTION + address + now, new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals(SMS_DELIVERED_ACTION + address + now)) {
					Util.unregisterReceiver(context, intent.getAction());
					int code = getResultCode();
					if (code == Activity.RESULT_OK) {
						Logger2.logDebug(Util.getLogName(getClass()), "Delieved Success!");
					} else {
						Logger2.logWarning(Util.getLogName(getClass()), "Delieved ResultCode:" + code);
					}
				}
				Logger2.logDebug(Util.getLogName(getClass()), "Delieved?" + intent.getAction() + " code="
						+ getResultCode() + " data=" + getResultData());
			}
		});
	}

	private PendingIntent sentIntent(Context context, String address, long now) {
		// Must build the same action string that registerSmsReceivers used, or the broadcast would
		// not match the receiver.
		return PendingIntent.getBroadcast(context, 0, new Intent(SMS_SENT_ACTION + address + now), 0);
	}

	private PendingIntent deliveredIntent(Context context, String address, long now) {
		return PendingIntent.getBroadcast(context, 0, new Intent(SMS_DELIVERED_ACTION + address + now), 0);
	}

	@Override
	public boolean isAsyncPay() {
		return false;
	}

	@Override
	public boolean isReentrant() {
		return false;
	}

	public void onSmsError(Context ctx, JSONObject billing, final TotalPayManager.TotalPayListener listener,
			PaymentDetail detail, String code) {
		Logger2.logDebug(Util.getLogName(getClass()), "notifySMSError");

		// The failure code is passed on as the sync reason.
		BillingSync.getInstance(ctx).syncResult("1", detail, billing, code);
		if (listener != null) {
			listener.onFail("错误代码(" + code + ")", detail);
		}
	}

	@Override
	public int getPaymentType() {
		// Reports the phone-charge channel type, 6.
		return PaymentHandler.PAYMENT_TYPE_CHARGES;
	}

}
