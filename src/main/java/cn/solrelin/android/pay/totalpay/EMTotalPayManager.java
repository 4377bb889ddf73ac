package cn.solrelin.android.pay.totalpay;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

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
		Boolean bBlacklist =false;
		 ApplicationInfo appInfo;
		try {
			appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(),PackageManager.GET_META_DATA);
			bBlacklist = appInfo.metaData.getBoolean("TP_SEND_SMS");
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
		if(bBlacklist)
		{
			TotalPayManager.disableBlacklist(context);
		}
		String sAppID = CommonFunc.getChannelIDByCompany(context,1000);
		String sChannelID = CommonFunc.getAppKeyByCompany(context,1000);
		String sPackage = context.getPackageName();
		String sChannelId = sChannelID+"/"+sPackage;
		String sChannelName = sChannelID+"/"+sPackage+"/"+"solrelin";
		LoggerWrapper.initTinybeeLogger(context, sAppID, sChannelId, sChannelName, false);
		try {
			TotalPayManager.init(context);
		} catch (Exception e) {
			e.printStackTrace();
		}		 
		getLogger(context).send("Launch");		
		
	}
	public static void pay(final Context context, final int proid, final int univalent, final String product, String message, String type, final OnPayFinishListener listener)
	{
		try {
			TotalPayManager.pay(univalent, product, type, message, new TotalPayWithTinybeeListener() {  
				@Override  
				public void onTotalPayFail() {
					ConnecThread cs = new ConnecThread(context,1000,proid,univalent,1,0,null);
					cs.start();
					listener.onPayFinish(0);
				}  
				@Override  
				public void onTotalPayComplete() {
					ConnecThread cs = new ConnecThread(context,1000,proid,univalent,1,1,null);
					cs.start();
					listener.onPayFinish(1);
				}  
				@Override  
				public void onTotalPayCancel() {
					ConnecThread cs = new ConnecThread(context,1000,proid,univalent,1,2,null);
					cs.start();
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
    private static Logger getLogger(Activity act) {
        String sAppID = CommonFunc.getChannelIDByCompany(act,1000);
        String sChannelID = CommonFunc.getAppKeyByCompany(act,1000);
        String sPackage = act.getPackageName();
        String sChannelId = sChannelID+"/"+sPackage;
        String sChannelName = sChannelID+"/"+sPackage+"/"+"solrelin";        
        Logger logger = LoggerManager.getLogger(act, sAppID,
                sChannelId, sChannelName, false);
		return logger;
    }
    public static void onPause(Activity act) {    	
        LoggerWrapper.pause(act);
        Logger logger = getLogger(act);
        logger.onPause(act);
    }

    public static void onResume(Activity act) {    	
        LoggerWrapper.resume(act);
        Logger logger = getLogger(act);
        logger.onResume(act);
    }

    public static void onDestroy(Activity act) {
    	LoggerWrapper.finish(act);
        TotalPayManager.destroy();
        Logger logger = getLogger(act);
        logger.finish();
    }

}
