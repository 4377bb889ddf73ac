package mm.sms.purchasesdk;

import android.content.Context;

import java.util.HashMap;

/**
 * Stand-in for China Mobile MM SMS billing (the SDK cannot be had here): only the members the
 * pay wrapper calls. Init succeeds (1000) once app info is set; an order is never paid here:
 * it answers ORDER_UNPAID, a code that is not a purchase (1001, 1214).
 */
public class SMSPurchase {
	public static final int INIT_OK = 1000;
	public static final int INIT_NO_APP_INFO = 1100;
	public static final int ORDER_UNPAID = 1201;
	public static final int ORDER_NOT_INIT = 1202;

	private static SMSPurchase instance;
	private String appId;
	private String appKey;
	private boolean init;

	public static synchronized SMSPurchase getInstance() {
		if (instance == null) {
			instance = new SMSPurchase();
		}
		return instance;
	}

	public void setAppInfo(String appId, String appKey) {
		this.appId = appId;
		this.appKey = appKey;
	}

	public void smsInit(Context context, OnSMSPurchaseListener listener) {
		init = appId != null && appId.length() > 0 && appKey != null && appKey.length() > 0;
		listener.onInitFinish(init ? INIT_OK : INIT_NO_APP_INFO);
	}

	public void smsOrder(Context context, String payCode, OnSMSPurchaseListener listener) {
		HashMap<String, String> result = new HashMap<String, String>();
		result.put("Paycode", payCode);
		listener.onBillingFinish(init ? ORDER_UNPAID : ORDER_NOT_INIT, result);
	}
}
