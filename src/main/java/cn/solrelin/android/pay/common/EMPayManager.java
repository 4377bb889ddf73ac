/*
 * Routes purchases to one of three billing channels. choose reads the SIM operator, stores the
 * channel in the static iCompany and starts a resend of earlier unanswered pay reports. payCommon
 * wraps a purchase in a confirm dialog whose pay button calls pay, and pay dispatches on iCompany.
 * choose must run before any purchase, or iCompany keeps its TotalPay default and every payment
 * goes that way.
 */
package cn.solrelin.android.pay.common;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.view.View;

import cn.solrelin.android.pay.bxpay.BxPayThread;
import cn.solrelin.android.pay.bxpay.EMBxPayListener;
import cn.solrelin.android.pay.connec.SMSPay;
import cn.solrelin.android.pay.mmbilling.EMMMBillingManager;
import cn.solrelin.android.pay.mmbilling.EMOnPurchaseListener;
import cn.solrelin.android.pay.totalpay.EMTotalPayManager;
import cn.solrelin.android.pay.util.PayDialog;

import mm.sms.purchasesdk.SMSPurchase;

/**
 * Picks the pay channel from the SIM operator and runs purchases through it: China Mobile -> MM
 * (1003), China Unicom -> BX (1001), anything else -> TotalPay (1000).
 */
public class EMPayManager {
	private static int iCompany = Constant.COM_CODE_TOTALPAY;

	public static void choose(final Activity activity) {
		TelephonyManager tm = (TelephonyManager) activity
				.getSystemService(Context.TELEPHONY_SERVICE);
		String operator = tm.getSimOperator();
		// An operator string outside the listed codes falls to the last branch, including the
		// empty or null string a phone without a SIM gives, since equals with null is false.
		if ("46000".equals(operator) || "46002".equals(operator) || "46007".equals(operator)) {
			iCompany = Constant.COM_CODE_MM;
			// Only the MM channel needs SDK setup here; it starts now so bInit has a chance to be
			// true by the time the player pays.
			EMMMBillingManager.getInstance().init(activity);
		} else if ("46001".equals(operator) || "46006".equals(operator)) {
			iCompany = Constant.COM_CODE_BX;
		} else {
			iCompany = Constant.COM_CODE_TOTALPAY;
		}
		// reports that were not answered last time
		new Thread() {
			@Override
			public void run() {
				// Runs on its own thread because resend does network I/O; choose returns without
				// waiting for it.
				SMSPay.resend(activity);
			}
		}.start();
	}

	/**
	 * Builds the confirm dialog, unshown; its pay button starts the chosen channel and the
	 * listener gets the result. cancelable: whether the back key answers as the no button.
	 */
	public static PayDialog payCommon(final Context context, final int proid,
			final int univalent, final String payCode, int picResId, String msg,
			final String product, final String message, final String type, boolean cancelable,
			final OnPayFinishListener listener) {
		// The dialog is returned unshown; payment starts only through its pay button.
		return new PayDialog(context, picResId, msg, cancelable, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pay(context, proid, univalent, payCode, product, message, type, listener);
			}
		});
	}

	private static void pay(Context context, int proid, int univalent, String payCode,
			String product, String message, String type, final OnPayFinishListener listener) {
		if (iCompany == Constant.COM_CODE_MM) {
			EMOnPurchaseListener mmListener = new EMOnPurchaseListener(context, proid, univalent,
					payCode, listener);
			// Until the MM SDK has answered its init, the purchase listener goes to smsInit
			// instead of an order being placed directly.
			if (EMMMBillingManager.getInstance().bInit) {
				SMSPurchase.getInstance().smsOrder(context, payCode, mmListener);
			} else {
				SMSPurchase.getInstance().smsInit(context, mmListener);
			}
		} else if (iCompany == Constant.COM_CODE_BX) {
			// The progress dialog goes to BxPayThread along with a listener whose five callbacks
			// each map to one Constant.PAY_STATE_* value for the caller's listener.
			ProgressDialog progress = ProgressDialog.show(context, null, "正在支付...");
			new BxPayThread(context, payCode, proid, univalent, new EMBxPayListener() {
				public void onPaySuccess() {
					listener.onPayFinish(Constant.PAY_STATE_SUCCESS);
				}

				public void onPayPass() {
					listener.onPayFinish(Constant.PAY_STATE_PASS);
				}

				public void onPayError() {
					listener.onPayFinish(Constant.PAY_STATE_ERROR);
				}

				public void onPayFail() {
					listener.onPayFinish(Constant.PAY_STATE_FAILED);
				}

				public void onPayCancel() {
					listener.onPayFinish(Constant.PAY_STATE_CANCEL);
				}
			}, progress).start();
		} else {
			// Only TotalPay receives the product, message and type texts; the MM and BX branches
			// do not use them.
			EMTotalPayManager.pay(context, proid, univalent, product, message, type, listener);
		}
	}
}
