package cn.solrelin.android.pay.common;

/**
 * Receives the result of one payment: one of Constant.PAY_STATE_* (1 success, 0 failed,
 * 2 cancel, 3 error, 4 pass).
 */
public interface OnPayFinishListener {

	public void onPayFinish(int status);
}
