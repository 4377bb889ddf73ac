package cn.solrelin.android.pay.connec;

import android.content.Context;

import cn.solrelin.android.pay.util.CommonFunc;

/**
 * Reports one pay result of a company (1000 TotalPay, 1001 BX, 1003 MM) through SMSPay, off the
 * UI thread, with the company's app key and channel id. A null date means now.
 */
public class ConnecThread extends Thread {
	private Context context;
	private int company;
	private int proid;
	private int univalent;
	private int count;
	private int state;
	private String date;

	public ConnecThread(Context context, int company, int proid, int univalent, int count,
			int state, String date) {
		this.context = context;
		this.company = company;
		this.proid = proid;
		this.univalent = univalent;
		this.count = count;
		this.state = state;
		this.date = date;
	}

	@Override
	public void run() {
		SMSPay.sendMessage(context, CommonFunc.getAppKeyByCompany(context, company),
				CommonFunc.getChannelIDByCompany(context, company), company, proid, univalent,
				count, state, date == null ? CommonFunc.getDate() : date);
	}
}
