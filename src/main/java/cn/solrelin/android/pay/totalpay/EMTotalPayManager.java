/*
 * Wraps the TotalPay library and its Tinybee logger behind static calls. init must run first with
 * the launching Activity, and pay starts one purchase and maps each outcome to a numeric code for
 * the caller. onPause, onResume and onDestroy forward the Activity lifecycle to both the logger
 * wrapper and the logger. init and getLogger build the logger identifiers from the same
 * per-company values and the package name.
 */
package cn.solrelin.android.pay.totalpay;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import cn.solrelin.android.pay.common.Constant;
import cn.solrelin.android.pay.common.OnPayFinishListener;
import cn.solrelin.android.pay.connec.ConnecThread;
import cn.solrelin.android.pay.util.CommonFunc;

import me.gall.tinybee.Logger;
import me.gall.tinybee.LoggerManager;
import me.gall.totalpay.android.TotalPayManager;
import me.gall.totalpay.android.UnavailablePaymentsException;
import me.gall.totalpay.android.logger.LoggerWrapper;
import me.gall.totalpay.android.logger.TotalPayWithTinybeeListener;

public class EMTotalPayManager {
	
	public static void init(final Activity context)
	{
		//检查TP_SEND_SMS
		boolean bSendSms =false;
		// A missing TP_SEND_SMS key reads as false, and NameNotFoundException also leaves it
		// false, so disableBlacklist is skipped.
		try {
			ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(),PackageManager.GET_META_DATA);
			bSendSms = appInfo.metaData.getBoolean("TP_SEND_SMS");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		if(bSendSms)
		{
			TotalPayManager.disableBlacklist(context);
		}
		String sAppID = CommonFunc.getChannelIDByCompany(context,Constant.COM_CODE_TOTALPAY);
		String sChannelID = CommonFunc.getAppKeyByCompany(context,Constant.COM_CODE_TOTALPAY);
		String sPackage = context.getPackageName();
		// For example, a value X and package p give the channel id X/p and the channel name
		// X/p/solrelin.
		String sChannelId = sChannelID+"/"+sPackage;
		String sChannelName = sChannelID+"/"+sPackage+"/"+"solrelin";
		// The logger wrapper is set up before TotalPayManager.init. An exception from init is only
		// printed, and the Launch event is still sent afterwards.
		LoggerWrapper.initTinybeeLogger(context, sAppID, sChannelId, sChannelName, false);
		try {
			TotalPayManager.init(context);
		} catch (Exception e) {
			e.printStackTrace();
		}		 
		getLogger(context).send("Launch");		
		
	}
	/**
	 * Every outcome reaches the listener: 1 complete, 0 failed, 2 cancelled, and 3 when no payment
	 * method is available. The first three also start a status report thread before the listener
	 * call.
	 */
	public static void pay(final Context context, final int proid, final int univalent, final String product, String message, String type, final OnPayFinishListener listener)
	{
		try {
			// The library receives the price, product, type and then message, in that order;
			// getPrice returns the same unit price.
			TotalPayManager.pay(univalent, product, type, message, new TotalPayWithTinybeeListener() {  
				@Override  
				public void onTotalPayFail() {
					new ConnecThread(context,Constant.COM_CODE_TOTALPAY,proid,univalent,1,Constant.PAY_STATE_FAILED,null).start();
					listener.onPayFinish(0);
				}  
				@Override  
				public void onTotalPayComplete() {
					new ConnecThread(context,Constant.COM_CODE_TOTALPAY,proid,univalent,1,Constant.PAY_STATE_SUCCESS,null).start();
					listener.onPayFinish(1);
				}  
				@Override  
				public void onTotalPayCancel() {
					new ConnecThread(context,Constant.COM_CODE_TOTALPAY,proid,univalent,1,Constant.PAY_STATE_CANCEL,null).start();
					listener.onPayFinish(2);
				}  
				@Override  
				public int getPrice() {  
					return univalent;   
				}  
				@Override  
				public String getAppName() {  
					return CommonFunc.getAppName(context);   
				}  
				@Override  
				public Context getContext() {  
					return context;  
				}  
			});
		} catch (UnavailablePaymentsException e) {
			e.printStackTrace();
			listener.onPayFinish(3);
		}  
	}
    /**
     * Rebuilds the same identifiers as init, so the logger is requested with matching app and
     * channel values.
     */
    private static Logger getLogger(Activity act) {
        String sAppID = CommonFunc.getChannelIDByCompany(act,Constant.COM_CODE_TOTALPAY);
        String sChannelID = CommonFunc.getAppKeyByCompany(act,Constant.COM_CODE_TOTALPAY);
        String sPackage = act.getPackageName();
        String sChannelId = sChannelID+"/"+sPackage;
        String sChannelName = sChannelID+"/"+sPackage+"/"+"solrelin";        
        return LoggerManager.getLogger(act, sAppID,
                sChannelId, sChannelName, false);
    }
    public static void onPause(Activity act) {    	
        LoggerWrapper.pause(act);
        getLogger(act).onPause(act);
    }

    public static void onResume(Activity act) {    	
        LoggerWrapper.resume(act);
        getLogger(act).onResume(act);
    }

    public static void onDestroy(Activity act) {
    	// Shutdown runs in this order: wrapper, payment manager, then the logger's own finish.
    	LoggerWrapper.finish(act);
        TotalPayManager.destroy();
        getLogger(act).finish();
    }

}
