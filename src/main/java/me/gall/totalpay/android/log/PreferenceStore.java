/*
 * Gives named access to the library's SharedPreferences files and seeds a default customer-service
 * message. All instances share one static context, which every getInstance or reinit call
 * replaces. The constructor reads that context, so it has to be set first. The billing, results,
 * results-extra and payment-record getters go through the application context, while
 * getCommonMsgPrefs and the constructor use the stored context directly. Two static getters take
 * their own context argument and do not touch the instance.
 */
package me.gall.totalpay.android.log;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceStore {
	public static final String TOTALPAY_RESULTS = "TP_RESULTS";
	public static final String TOTALPAY_RESULTS_EXTRA = "TOTALPAY_RESULTS_EXTRA";
	public static final String TP_MMSMS_INIT = "TP_MMSMS_INIT";
	public static final String TP_SETTING = "TP_SETTING";
	public static final String TP_BILLING_MODULES = "TP_BILLING_MODULES";
	public static final String TP_PAYMENT_RECORD = "TP_PAYMENT_RECORD";

	private static PreferenceStore instance = null;
	private static Context mContext;
	
	private static final String TP_BILLINGS  = "TP_BILLINGS";
	public static final String TP_SHARED_PREFS_COMMON_MSGS = "TP_COMMON_MSGS";
	public static final String TP_MSG_CUSTOM_SERVICE       = "tp_msg_costom_service";
	
	/**
	 * The shared context is updated even when an instance already exists, so later getters use the
	 * most recent caller's context.
	 */
	public static PreferenceStore getInstance(Context context) {
		mContext = context;
		if (instance == null) {
			instance = new PreferenceStore();
		}
		return instance;
	}
	
	/**
	 * Always builds a new instance, which runs the seeding check again.
	 */
	public static PreferenceStore reinit(Context context,boolean replace) {
		mContext = context;
		instance = new PreferenceStore();
		return instance;
	}

	private PreferenceStore() {
		String serviceMsg = mContext.getSharedPreferences(TP_SHARED_PREFS_COMMON_MSGS, Context.MODE_PRIVATE).getString(TP_MSG_CUSTOM_SERVICE, "");
		// Writes the default text only when the key is missing or empty, so a message that is
		// already stored is kept. commit writes synchronously.
		if (serviceMsg.equals("")) {
			mContext.getSharedPreferences(TP_SHARED_PREFS_COMMON_MSGS, Context.MODE_PRIVATE).edit().putString(TP_MSG_CUSTOM_SERVICE, "如您对本次结果产生疑问，或支付后未正常获得功能，请致电：010-55550100-100").commit();
		}
	}
	
	public SharedPreferences getCommonMsgPrefs() {
		return mContext.getSharedPreferences(TP_SHARED_PREFS_COMMON_MSGS, Context.MODE_PRIVATE);
	}

	public SharedPreferences getBillingPrefs() {
		return mContext.getApplicationContext().getSharedPreferences(TP_BILLINGS, Context.MODE_PRIVATE);
	}

	public SharedPreferences getResultsPrefs() {
		return mContext.getApplicationContext().getSharedPreferences(TOTALPAY_RESULTS, Context.MODE_PRIVATE);
	}

	public SharedPreferences getResultsExtraPrefs() {
		return mContext.getApplicationContext().getSharedPreferences(TOTALPAY_RESULTS_EXTRA, Context.MODE_PRIVATE);
	}

	public SharedPreferences getPaymentRecordPrefs() {
		return mContext.getApplicationContext().getSharedPreferences(TP_PAYMENT_RECORD, Context.MODE_PRIVATE);
	}

	public static SharedPreferences getSettingPrefs(Context context) {
		return context.getApplicationContext().getSharedPreferences(PreferenceStore.TP_SETTING, Context.MODE_PRIVATE);
	}

	public static SharedPreferences getMmsSmsInitPrefs(Context context) {
		return context.getApplicationContext().getSharedPreferences(TP_MMSMS_INIT, Context.MODE_PRIVATE);
	}
}
