/*
 * Callbacks for the five outcomes BxPayThread reports.
 */
package cn.solrelin.android.pay.bxpay;

public interface EMBxPayListener {
	
	public void onPaySuccess();
	
	public void onPayPass();
	
	public void onPayError();
	
	public void onPayFail();
	
	public void onPayCancel();
}
