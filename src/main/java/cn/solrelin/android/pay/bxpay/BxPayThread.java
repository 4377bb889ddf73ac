/*
 * Runs one BXPay purchase on its own thread that has a looper. The constructor prepares the BXPay
 * object and reads a channel code and app id from the manifest meta-data. run() asks BXPay whether
 * the item needs paying and pays it if so. Each outcome goes to the EMBxPayListener and is
 * reported through SMSPay.sendMessage with the matching Constant.PAY_STATE_* value, then posts
 * MSG_DISMISS_DIALOG so the dialog closes and run() returns.
 */
package cn.solrelin.android.pay.bxpay;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.solrelin.android.pay.common.Constant;
import cn.solrelin.android.pay.connec.SMSPay;
import cn.solrelin.android.pay.util.CommonFunc;

import com.bx.pay.BXPay;

import java.util.HashMap;
import java.util.Map;

public class BxPayThread extends Thread {
	
	private Context context;
	
	private String payCode;
	
	private EMBxPayListener listener;
	
	private BXPay bxPay;
	
	/**
	 * Channel code and app id read from the manifest meta-data; they stay 0 and null if the
	 * package lookup fails, and every payment report carries them.
	 */
	private int iChannelID;
	
	private String sAppKey;
	
	/**
	 * Passed unchanged into each payment report.
	 */
	private int proid;
	
	private int univalent;
	
	private ProgressDialog dialog;
	
	/**
	 * Set in run() so that mHandler, running on another thread, can quit this thread's loop.
	 */
	private Looper looper;
	
	public BxPayThread(Context context, String payCode, int proid, 
						int univalent, EMBxPayListener listener,ProgressDialog dialog){
		this.context = context;
		this.payCode = payCode;
		this.listener = listener;
		this.proid = proid;
		this.univalent = univalent;
		this.dialog = dialog;
		
		bxPay = new BXPay(context);
		
		Map<String, String> devPrivate = new HashMap<String, String>();
		devPrivate.put("userID", "YOUR_USER_ID");
		devPrivate.put("pwd", "YOUR_PASSWORD");
		
		bxPay.setDevPrivate(devPrivate);
		
		// A failed lookup is only logged, so payment still proceeds with the default channel and
		// key.
		try{
			//get channel id and app key
    		ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
    		Bundle bundle = info.metaData;
    		iChannelID = bundle.getInt("WIIPAY_CHANNEL_CODE");
    		sAppKey = bundle.getString("WIIPAY_APP_ID");
    	}catch(PackageManager.NameNotFoundException e){
    		e.printStackTrace();
    	}
	}
	
	
	@Override
	public void run() {
		super.run();
		// Gives this thread a looper before calling BXPay. Looper.loop() blocks until the looper
		// is quit, which dismissing the dialog at the payment's end does.
		Looper.prepare();
		looper = Looper.myLooper();
		bxPay.payItem(payCode, new BXPay.PayItemCallback(){
			
			@Override
			public void payItem(Map<String, String> resultInfo) {
				
				String result = resultInfo.get("result");
				if(result.equals("pay")){
					//the item has to be paid, so start the payment
					bxPay.pay(payCode, new BXPay.PayCallback(){
						@Override
						public void pay(Map<String, String> resultInfo) {
							String result = resultInfo.get("result");
							if(result.equals("success")){
								listener.onPaySuccess();
								SMSPay.sendMessage(context, sAppKey, 
										iChannelID+"", Constant.COM_CODE_BX, proid, univalent, 1, Constant.PAY_STATE_SUCCESS,CommonFunc.getDate());
							}else if(result.equals("pass")){
								listener.onPayPass();
								SMSPay.sendMessage(context, sAppKey, 
										iChannelID+"", Constant.COM_CODE_BX, proid, univalent, 1, Constant.PAY_STATE_PASS,CommonFunc.getDate());
							}else if(result.equals("fail")){
								listener.onPayFail();
								SMSPay.sendMessage(context, sAppKey, 
										iChannelID+"", Constant.COM_CODE_BX, proid, univalent, 1, Constant.PAY_STATE_FAILED,CommonFunc.getDate());
							}else if(result.equals("error")){
								listener.onPayError();
								SMSPay.sendMessage(context, sAppKey, 
										iChannelID+"", Constant.COM_CODE_BX, proid, univalent, 1, Constant.PAY_STATE_ERROR,CommonFunc.getDate());
							}else if(result.equals("cancel")){
								listener.onPayCancel();
								SMSPay.sendMessage(context, sAppKey, 
										iChannelID+"", Constant.COM_CODE_BX, proid, univalent, 1, Constant.PAY_STATE_CANCEL,CommonFunc.getDate());
							}
							// Sent after any pay result, even one matching none of the branches
							// above.
							mHandler.sendEmptyMessage(MSG_DISMISS_DIALOG);
						}
					});
				}else if(result.equals("pass")){
					listener.onPayPass();
					SMSPay.sendMessage(context, sAppKey, 
							iChannelID+"", Constant.COM_CODE_BX, proid, univalent, 1, Constant.PAY_STATE_PASS,CommonFunc.getDate());
					mHandler.sendEmptyMessage(MSG_DISMISS_DIALOG);
				}else if(result.endsWith("error")){
					listener.onPayError();
					SMSPay.sendMessage(context, sAppKey, 
							iChannelID+"", Constant.COM_CODE_BX, proid, univalent, 1, Constant.PAY_STATE_ERROR,CommonFunc.getDate());
					mHandler.sendEmptyMessage(MSG_DISMISS_DIALOG);
				}else if(result.endsWith("fail")){
					listener.onPayFail();
					SMSPay.sendMessage(context, sAppKey, 
							iChannelID+"", Constant.COM_CODE_BX, proid, univalent, 1, Constant.PAY_STATE_FAILED,CommonFunc.getDate());
					mHandler.sendEmptyMessage(MSG_DISMISS_DIALOG);
				}else if(result.endsWith("cancel")){
					listener.onPayCancel();
					SMSPay.sendMessage(context, sAppKey, 
							iChannelID+"", Constant.COM_CODE_BX, proid, univalent, 1, Constant.PAY_STATE_CANCEL,CommonFunc.getDate());
					mHandler.sendEmptyMessage(MSG_DISMISS_DIALOG);
				}
			}
		});
		Looper.loop();
	}
	
	/**
	 * The only message code mHandler acts on.
	 */
	private final static int MSG_DISMISS_DIALOG = 1000;
	
	/**
	 * Built with the no-argument constructor, so it binds to the looper of the thread that
	 * constructs BxPayThread, not the worker. The dialog is therefore cancelled there, and
	 * construction throws if that thread has no looper.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			switch(msg.what){
				case MSG_DISMISS_DIALOG:{
					dialog.cancel();
					// Quitting the worker's looper ends Looper.loop() in run(), so the thread
					// finishes.
					looper.quit();
				}
				break;
			}
		}
	};
}
