/*
 * Receives callbacks from the SMS purchase SDK for one product. Once initialisation is reported,
 * it places the order for the stored pay code with this same object as listener. The billing
 * result then comes back to onBillingFinish, which reports it to the status thread and to the
 * caller.
 */
package cn.solrelin.android.pay.mmbilling;

import android.content.Context;

import cn.solrelin.android.pay.common.Constant;
import cn.solrelin.android.pay.common.OnPayFinishListener;
import cn.solrelin.android.pay.connec.ConnecThread;

import java.util.HashMap;

import mm.sms.purchasesdk.OnSMSPurchaseListener;
import mm.sms.purchasesdk.SMSPurchase;

public class EMOnPurchaseListener implements OnSMSPurchaseListener {
	private int iProid;
	private int iUnivalent;
	private OnPayFinishListener payListener;
	private String sPayCode;
	/**
	 * The context, product id, unit price and listener are kept for the order placed after
	 * initialisation and for the reports sent when billing ends.
	 */
	public EMOnPurchaseListener(Context ctx,int proid,int univalent,String paycode,OnPayFinishListener listener)
	{
		this.mContext = ctx;
		this.sPayCode = paycode;
		this.iProid = proid;
		this.iUnivalent = univalent;
		this.payListener = listener;
	}
	/**
	 * Leaves the context unset, so onInitFinish places no order.
	 */
	public EMOnPurchaseListener()
	{
		
	}
    @Override  
    public void onBillingFinish(int arg0, HashMap arg1) {  
        int iResult = 0;  
        if (arg0 == 1001 ||  
                arg0 == 1214) {  
            // 1001 and 1214 both count as a successful purchase
            iResult = 1;

        } else {
            iResult = 0;
        }  
        // The status report thread starts before the caller's listener is told; both carry 1 for
        // success or 0 otherwise.
        new ConnecThread(mContext,Constant.COM_CODE_MM,iProid,iUnivalent,1,iResult,null).start();
        payListener.onPayFinish(iResult);
    } 
    @Override  
    public void onInitFinish(int arg0) {  
        if (arg0 == 1000) {  
            EMMMBillingManager.getInstance().bInit = true;
        }        
        // The order is placed whenever a context was given, whatever code the SDK reported;
        // exceptions from smsOrder are only printed.
        if(mContext!=null)
        {
        	try {  
        		SMSPurchase.getInstance().smsOrder(mContext, sPayCode,this);  
        	} catch (Exception e) {  
        		e.printStackTrace();  
        	} 
        }
    }
    private Context mContext;
}
