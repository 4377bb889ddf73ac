package cn.solrelin.android.pay.common;

public class Constant {
	public static final int COM_CODE_TOTALPAY = 1000;
	public static final int COM_CODE_BX = 1001;
	public static final int COM_CODE_MM = 1003;
	//format of the pay report request, filled in with the request parameters
	public static final String sURL = "http://pay.example/smspay/%s/%s/%s/%d/%d/%s/%s/%d/%d/%d/%d/%s/%d/%s/%s/%s/%s/%s";
	/**
	 * The state of a payment, as OnPayFinishListener gets it and SMSPay.sendMessage reports it.
	 */
	public static final int PAY_STATE_SUCCESS = 1;
	public static final int PAY_STATE_FAILED = 0;
	public static final int PAY_STATE_CANCEL = 2;
	public static final int PAY_STATE_ERROR = 3;
	public static final int PAY_STATE_PASS = 4;
	
	public static final int CONNEC_SUCCESS = 1;
	public static final int CONNEC_FAILED = 0;
	
	public static final String VERSION_CODE = "1.1";
}
