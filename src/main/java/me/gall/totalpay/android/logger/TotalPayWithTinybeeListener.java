/*
 * Payment listener base that reports each payment outcome as a statistics event through
 * LoggerWrapper, then hands control to a subclass hook. Each callback builds a map holding the app
 * name from getAppName. Fail and success also add the payment id and price, and completion adds
 * the subclass total and the passed price. Cancel, fail and complete call their matching abstract
 * hook after logging; success only logs. Subclasses supply the context, app name and total price
 * used in the events.
 */
package me.gall.totalpay.android.logger;

import android.content.Context;

import java.util.HashMap;

import me.gall.totalpay.android.PaymentDetail;
import me.gall.totalpay.android.TotalPayManager;

/**
 * 带统计的消费监听器
 *
 */
public abstract class TotalPayWithTinybeeListener implements TotalPayManager.TotalPayListener {

    /**
     * fid and pay_price hold the last reported payment and are overwritten by each onFail or
     * onSuccess call.
     */
    private String fid;
    private int pay_price;

    @Override
    public void onCancel() {
        HashMap<String, String> mapValue = new HashMap<String, String>();
        mapValue.put("应用名称", getAppName());
        LoggerWrapper.log(getContext(), "TotalpayCancel", mapValue);
        onTotalPayCancel();
    }

    @Override
    public void onFail(String message, PaymentDetail detail) {

        // A missing detail is reported as fid "-1" and price "0".
        if (detail == null) {
            fid = "-1";
            pay_price = 0;
        } else {
            fid = detail.getId();
            pay_price = detail.getPrice();
        }
        HashMap<String, String> mapValue = new HashMap<String, String>();
        mapValue.put("应用名称", getAppName());
        mapValue.put("fid", fid);
        mapValue.put("价格", String.valueOf(pay_price));
        LoggerWrapper.log(getContext(), "TotalpayFail", mapValue);
        onTotalPayFail();
    }

    @Override
    public void onSuccess(PaymentDetail detail) {

        if (detail == null) {
            fid = "-1";
            pay_price = 0;
        } else {
            fid = detail.getId();
            pay_price = detail.getPrice();
        }

        HashMap<String, String> mapValue = new HashMap<String, String>();
        mapValue.put("应用名称", getAppName());
        mapValue.put("fid", fid);
        mapValue.put("价格", String.valueOf(pay_price));
        // Unlike the other callbacks, success calls no subclass hook after logging.
        LoggerWrapper.log(getContext(), "TotalpaySuccess", mapValue);
    }

    @Override
    public void onComplete(int price) {
        HashMap<String, String> mapValue = new HashMap<String, String>();
        mapValue.put("应用名称", getAppName());
        // 总价 comes from the subclass total, while "total" joins the app name with the passed
        // price, so app "Game" and price 600 give "Game_600".
        mapValue.put("总价", String.valueOf(getPrice()));
        mapValue.put("total", getAppName() + "_" + price);
        LoggerWrapper.log(getContext(), "TotalpayComplete", mapValue);
        onTotalPayComplete();
    }

    public abstract int getPrice();
    public abstract String getAppName();
    public abstract Context getContext();
    public abstract void onTotalPayCancel();
    public abstract void onTotalPayFail();
    public abstract void onTotalPayComplete();
}
