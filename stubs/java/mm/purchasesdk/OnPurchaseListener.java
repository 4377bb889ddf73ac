package mm.purchasesdk;

import java.util.HashMap;

/**
 * Stand-in for China Mobile MM's in-app purchase SDK listener (outside code, not available here).
 * Only TotalPay's PaymentActivity names it, in a local that nothing calls.
 */
public interface OnPurchaseListener {

	void onInitFinish(int code);

	void onBillingFinish(int code, HashMap result);

	void onQueryFinish(int code, HashMap result);

	void onUnsubscribeFinish(int code);

	void onBeforeApply();

	void onAfterApply();

	void onBeforeDownload();

	void onAfterDownload();
}
