package mm.sms.purchasesdk;

import java.util.HashMap;

/**
 * Stand-in for China Mobile MM SMS billing's result callback (the SDK cannot be had here): only
 * the members the pay wrapper calls.
 */
public interface OnSMSPurchaseListener {

	void onBillingFinish(int code, HashMap result);

	void onInitFinish(int code);
}
