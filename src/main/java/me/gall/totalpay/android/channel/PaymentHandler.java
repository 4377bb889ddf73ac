/*
 * Defines what a payment channel provides: pay2 starts a payment and reports to a
 * TotalPayListener. Other members give flags for reentrancy and for showing a wait, a channel type
 * from the PAYMENT_TYPE_* codes, and hooks named after Activity lifecycle calls. ResultCallback
 * serves channels that first have an order created on a server. They then continue in payWithOrder
 * with the order JSON or stop in onError.
 */
package me.gall.totalpay.android.channel;

import android.content.Intent;

import me.gall.totalpay.android.PaymentContext;
import me.gall.totalpay.android.PaymentDetail;
import me.gall.totalpay.android.TotalPayManager;

import org.json.JSONObject;

/**
 * 支付渠道的统一接口.
 */
public interface PaymentHandler {
	
	public interface ResultCallback {
		public void payWithOrder(JSONObject result) throws Exception;

		public void onError(Exception e);
	}

	/**
	 * 不支持的渠道
	 */
	public static final int PAYMENT_TYPE_NOT_SET = 0;
	/**
	 * 旧连通话机
	 */
	public static final int PAYMENT_TYPE_LTHJ = 1;
	/**
	 * 银联APP认证
	 */
	public static final int PAYMENT_TYPE_UPPAY = 2;
	/**
	 * 易宝话机
	 */
	public static final int PAYMENT_TYPE_YEEPAYHC = 3;
	/**
	 * 易宝充值卡
	 */
	public static final int PAYMENT_TYPE_YEEPAYCP = 4;
	/**
	 * 支付宝WS
	 */
	public static final int PAYMENT_TYPE_ALIPAYWS = 5;
	/**
	 * 话费代扣
	 */
	public static final int PAYMENT_TYPE_CHARGES = 6;
	/**
	 * 第三方代理
	 */
	public static final int PAYMENT_TYPE_PROXY = 7;

	/**
	 * The outcome goes to the listener and, in the shown channels, may arrive after this method
	 * returns.
	 */
	public void pay2(PaymentContext pc, final PaymentDetail detail, final TotalPayManager.TotalPayListener listener);

	/**
	 * 支付是否需要叠加.
	 */
	public boolean isReentrant();

	/**
	 * 渠道类型, 见PAYMENT_TYPE_*常量.
	 */
	public int getPaymentType();

	/**
	 * 当前的支付是否要显示等待.
	 */
	public boolean isAsyncPay();

	public void onResume();

	public void onPause();
	public void onNewIntent(Intent intent);

}
