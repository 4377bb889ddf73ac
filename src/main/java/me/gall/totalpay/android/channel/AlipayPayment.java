/*
 * Runs an Alipay payment. pay2 checks for the secure-pay plugin and asks the billing service to
 * create an order, passing this object as the ResultCallback. payWithOrder then builds, RSA-signs
 * and submits the order string. The plugin's answer comes back to mHandler as an RQF_PAY message,
 * where the result status is cut out, the signature is checked and the listener is told of success
 * or failure. The context, detail, billing, listener and order id are kept in fields between these
 * steps, so pay2 must run before payWithOrder, onResume or any handled message.
 */
package me.gall.totalpay.android.channel;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.alipay.android.BaseHelper;
import com.alipay.android.MobileSecurePayHelper;
import com.alipay.android.MobileSecurePayer;
import com.alipay.android.ResultChecker;
import com.alipay.android.Rsa;

import java.net.URLEncoder;

import me.gall.totalpay.android.BillingService;
import me.gall.totalpay.android.PaymentContext;
import me.gall.totalpay.android.PaymentDetail;
import me.gall.totalpay.android.TotalPayManager;
import me.gall.totalpay.android.Util;
import me.gall.totalpay.android.log.Logger2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 可以接受回调的支付.并对自身的回调负责.
 */
public class AlipayPayment extends BasePayment {

	/**
	 * Set by pay2 and used for toasts, dialogs and the notify URL. It is also cast to Activity to
	 * host the plugin and show dialogs, so it must be an Activity.
	 */
	private Context context;

	/**
	 * Private Handler message codes; they only need to differ from each other and from RQF_PAY.
	 */
	private static final int SHOW_PAYING_MSG = 65317;
	private static final int SHOW_PLUGIN_NOT_INSTALLED_TOAST = 65318;

	/**
	 * Set when the plugin was found missing. onResume clears it and checks once more, so the user
	 * can install the plugin and come back.
	 */
	private boolean detectDone;
	private PaymentDetail detail;
	private JSONObject billing;
	private TotalPayManager.TotalPayListener listener;
	/**
	 * Filled in from the server's billing object in payWithOrder and sent as out_trade_no.
	 */
	private String orderId;
	private ProgressDialog mProgress = null;

	@Override
	public void pay2(PaymentContext pc, final PaymentDetail detail,
			final TotalPayManager.TotalPayListener listener) {

		context = pc.getContext();
		this.listener = listener;
		this.detail = detail;

		this.billing = pc.getBilling();
		BillingService.getInstance(context).setParam("appid", context.getPackageName());

		// 初始化MobileSecurePayHelper
		payHelper = new MobileSecurePayHelper(context);
		// If the plugin is installed, the order is created straight away. If it is not installed,
		// detectDone is only marked and the code waits for onResume. cancel shows the failure
		// toast and cancels the payment.
		PluginCallback pcb = new PluginCallback() {

			@Override
			public void onNotInstalled() {
				detectDone = true;
			}

			@Override
			public void onInstalled() {
				// Send Server.
				BillingService.getInstance(context).createOrder(detail, AlipayPayment.this, billing);
			}

			@Override
			public void cancel() {
				mHandler.sendEmptyMessage(SHOW_PLUGIN_NOT_INSTALLED_TOAST);
				listener.onCancel();
			}
		};

		payHelper.detectMobile_sp(pcb);
	}

	@Override
	public void onResume() {
		if (detectDone) {
			detectDone = false;
			if (payHelper != null) {
				// This is the second check after returning; if the plugin is still absent the
				// payment is cancelled rather than waiting again.
				if (payHelper.isMobile_spExist())
					BillingService.getInstance(context).createOrder(detail, AlipayPayment.this, billing);
				else {
					mHandler.sendEmptyMessage(SHOW_PLUGIN_NOT_INSTALLED_TOAST);
					listener.onCancel();
				}
			}
		}
	}

	/**
	 * Null until pay2 runs, which onResume guards against.
	 */
	private MobileSecurePayHelper payHelper;

	/**
	 * Bound to the thread that builds this object. All UI work and listener calls for the plugin
	 * result run in handleMessage, and any exception escaping the inner handling ends in onFail.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				if (msg.what == SHOW_PLUGIN_NOT_INSTALLED_TOAST) {
					Toast.makeText(context, "安装支付宝快捷支付插件失败", Toast.LENGTH_LONG).show();
				} else if (msg.what == SHOW_PAYING_MSG) {
					// Dismisses any earlier dialog first, so mProgress holds at most one progress
					// dialog.
					closeProgress();
					mProgress = BaseHelper.showProgress(context, null,
							"正在支付", false, true);
				} else if (msg.what == RQF_PAY) {
					String strRet = (String) msg.obj;
					Logger2.logError(Util.getLogName(getClass()), strRet);
					closeProgress();
					try {

						// The status is the text between "resultStatus={" and "};memo=". For
						// "resultStatus={9000};memo={}", start is 0 and the prefix is 14
						// characters long, so the substring is "9000". If "};memo=" is missing,
						// poi is -1 and substring throws into the catch below, which reports
						// onFail.
						int start = strRet.indexOf("resultStatus=");
						int poi = strRet.indexOf("};memo=");
						String resultStatus = strRet.substring(start + "resultStatus={".length(), poi);

						ResultChecker helper = new ResultChecker(strRet);
						// Verifies the plugin's signed result against the rsa_public parameter of
						// the detail.
						int retVal = helper.checkSign(detail.getParam("rsa_public"));
						// 1: 验签失败
						if (retVal == 1) {
							BaseHelper.showDialog(
									(Activity) context,
									"提示",
									context.getString(Util.getStringIdentifier(context, "check_sign_failed")),
									android.R.drawable.ic_dialog_alert);
						} else {
							// Only "9000" counts as success; any other status string is passed to
							// onFail as its message.
							if (resultStatus.equals("9000")) {
								// pay success
								if (listener != null) {
									listener.onSuccess(detail);
								}
							} else {
								Logger2.logDebug(Util.getLogName(getClass()), resultStatus);
								listener.onFail(resultStatus, detail);

							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						Logger2.logDebug(Util.getLogName(getClass()), strRet);
						Logger2.logDebug(Util.getLogName(getClass()), "Fail to pay billing.");
						listener.onFail(e.getMessage(), detail);
					}
				}
				super.handleMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
				Logger2.logDebug(Util.getLogName(getClass()), "Fail to pay billing.");
				listener.onFail(e.getMessage(), detail);
			}
		}
	};

	/**
	 * get the sign type we use. 获取签名方式
	 */
	 String getSignTypeParam() {
		// Appended after the signature in payWithOrder; it is not part of the signed text.
		return "sign_type=\"RSA\"";
	}

	 String getCharset() {
		return "charset=\"utf-8\"";
	}

	/**
	 * 拼接订单信息。
	 */
	 String buildOrderInfo() {
		// Builds key="value" pairs joined by & in the fixed order partner, seller, out_trade_no,
		// subject, body, total_fee, notify_url. This exact string is what gets signed.
		String orderInfo = null;
		try {
			orderInfo = "partner=" + "\"" + detail.getParam("partner") + "\"";
			orderInfo += "&";
			orderInfo += "seller=" + "\"" + detail.getParam("seller") + "\"";
			orderInfo += "&";
			orderInfo += "out_trade_no=" + "\"" + orderId + "\"";
			orderInfo += "&";
			orderInfo += "subject=" + "\""
					+ BillingService.getBillingName(billing) + "\"";
			orderInfo += "&";
			orderInfo += "body=" + "\"" + BillingService.getBillingName(billing) + "\"";
			orderInfo += "&";
			// The price is divided by 100 as a float, so a price of 150 gives total_fee="1.5" and
			// 100 gives "1.0".
			orderInfo += "total_fee=" + "\"" + (detail.getPrice() / 100F)
					+ "\"";
			orderInfo += "&";
			orderInfo += "notify_url=" + "\"" + getNotifyUrl() + "\"";
		} catch (JSONException e) {
			// On a JSONException the string built so far is returned, or null if the first field
			// failed.
			e.printStackTrace();
		}

		return orderInfo;
	}

	private String getNotifyUrl() {
		// Test mode picks the test host; the path is the same for both.
		return (TotalPayManager.isTestMode(context) ? "http://test.totalpay.example"
				: "http://totalpay.example") + "/totalpayserver/escrow/5/order/result";
	}

	/**
	 * Does nothing when no dialog is shown; exceptions from dismiss are only printed.
	 */
	void closeProgress() {
		try {
			if (mProgress != null) {
				mProgress.dismiss();
				mProgress = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Outcome of the plugin check started in pay2.
	 */
	public static interface PluginCallback {
		void onInstalled();

		void onNotInstalled();

		void cancel();
	}

	@Override
	public void onNewIntent(Intent intent) {
	}

	@Override
	public int getPaymentType() {
		return PaymentHandler.PAYMENT_TYPE_ALIPAYWS;
	}

	@Override
	public boolean isAsyncPay() {
		return true;
	}

	@Override
	public boolean isReentrant() {
		return false;
	}

	/**
	 * Request code passed to the plugin and matched in mHandler to recognise the payment result.
	 */
	private static final int RQF_PAY = 1;

	@Override
	public void payWithOrder(JSONObject billing) throws Exception {

		// This runs before the try, so a missing "orderid" throws to the caller instead of
		// reaching onFail here.
		orderId = billing.getString("orderid");

		try {
			// 订单
			String orderInfo = buildOrderInfo();

			// 对订单做RSA 签名
			String signType = getSignTypeParam();
			String sign = sign(signType, orderInfo);
			Logger2.logVerbose("sign:", sign);
			// The signature is URL-encoded with the platform default charset before it is quoted
			// into the pay string.
			sign = URLEncoder.encode(sign);

			// 完整的符合支付宝参数规范的订单信息
			final String payInfo = orderInfo + "&sign=" + "\"" + sign + "\""
					+ "&" + getSignTypeParam();
			Logger2.logVerbose("orderInfo:", payInfo);

			MobileSecurePayer msp = new MobileSecurePayer();
			// 支付结果通过mHandler的msg.obj返回
			boolean ret = msp.pay(payInfo, mHandler, RQF_PAY,
					(Activity) context);

			// A true return only means the plugin accepted the request. The progress dialog then
			// stays up until the RQF_PAY result closes it.
			if (ret) {
				mHandler.sendEmptyMessage(SHOW_PAYING_MSG);
			} else {
				Logger2.logWarning(Util.getLogName(getClass()),
						"Fail to start billing.");
				listener.onFail("Start Billing Error", detail);
			}

		} catch (Exception e) {
			e.printStackTrace();
			Logger2.logWarning(Util.getLogName(getClass()), "Fail to call plugin.");
			listener.onFail(e.getMessage(), detail);
		}
	}

	@Override
	public void onError(Exception e) {
		// Called when order creation fails; the exception message becomes the failure reason.
		Logger2.logWarning(Util.getLogName(getClass()), "Fail to create billing." + e);
		listener.onFail(e.getMessage(), detail);
	}

	/**
	 * 用商户RSA私钥对订单信息签名, signType未使用.
	 */
	String sign(String signType, String content) {
		return Rsa.sign(content, detail.getParam("rsa_private"));
	}

}
