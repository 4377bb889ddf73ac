package cn.solrelin.android.pay.mmbilling;

import android.content.Context;

import cn.solrelin.android.pay.common.Constant;
import cn.solrelin.android.pay.util.CommonFunc;

import mm.sms.purchasesdk.SMSPurchase;

/**
 * Sets up China Mobile's MM SMS billing; bInit turns true once the SDK answers its init.
 */
public class EMMMBillingManager {
	private static EMMMBillingManager instance;
	public boolean bInit = false;

	public static synchronized EMMMBillingManager getInstance() {
		if (instance == null) {
			instance = new EMMMBillingManager();
		}
		return instance;
	}

	public void init(Context context) {
		SMSPurchase purchase = SMSPurchase.getInstance();
		purchase.setAppInfo(CommonFunc.getChannelIDByCompany(context, Constant.COM_CODE_MM),
				CommonFunc.getAppKeyByCompany(context, Constant.COM_CODE_MM));
		purchase.smsInit(context, new EMOnPurchaseListener());
	}
}
