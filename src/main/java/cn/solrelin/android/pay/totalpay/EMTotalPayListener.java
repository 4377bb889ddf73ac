/*
 * Callbacks for complete, failed and cancelled outcomes of a total payment.
 */
package cn.solrelin.android.pay.totalpay;

public interface EMTotalPayListener {

	public void onTotalPayComplete();
	
	public void onTotalPayFail();
	
	public void onTotalPayCancel();
}
