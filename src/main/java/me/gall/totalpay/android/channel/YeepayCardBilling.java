/*
 * Runs a prepaid phone-card payment: it shows an Android form for card type, face value, number
 * and password, sends the order as a GET query to a card gateway, and then polls a billing server
 * for the outcome. pay2 stores the caller's context and listener and posts the form page. The
 * confirm button fills the request fields, validates them and asks BillingService to create a
 * billing, passing this object as the callback. payWithOrder then submits the card on a background
 * task, and queryPaymentResult polls until it gets a final state or reaches its retry limit. Every
 * screen change and the progress dialog go through one Handler, and the last message it handled is
 * kept in state for isReentrant.
 */
package me.gall.totalpay.android.channel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

import me.gall.totalpay.android.BillingService;
import me.gall.totalpay.android.PaymentContext;
import me.gall.totalpay.android.PaymentDetail;
import me.gall.totalpay.android.TotalPayManager;
import me.gall.totalpay.android.Util;
import me.gall.totalpay.android.log.Logger2;
import me.gall.totalpay.android.dialog.TpProgressDialog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every value the gateway query needs is held as an instance field, so each confirm click and each
 * order overwrites what the previous one left.
 */
public class YeepayCardBilling extends BasePayment {
    /**
     * Name of the SharedPreferences file in which each device ID maps to its first registration
     * time.
     */
    private static final String TP_YEEPAY_USERS = "TP_YEEPAY_USERS";

    /**
     * Codes 3 to 6 switch the activity's content to a page, 1 and 2 show and hide the progress
     * dialog, and 7 carries text in msg.obj.
     */
    private static final int SHOW_YEEPAYINFO = 3;

    private static final int SHOW_YEEPAYMAIN = 4;

    private static final int SHOW_YEEPAYFAIL = 5;

    private static final int SHOW_YEEPAYSUCCESS = 6;

    private static final int SHOW_PROCESSING_DIALOG = 1;

    private static final int HIDE_PROCESSING_DIALOG = 2;

    private static final int SHOW_ERROR_TOAST = 7;

    /**
     * Holds the what of the last handled message; isReentrant is true only while it equals
     * SHOW_YEEPAYMAIN.
     */
    private int state;
    private PaymentDetail paymentDetail;
    /**
     * Must be an Activity, because every page method casts it before inflating layouts.
     */
    private Context context;
    private JSONObject billing;
    private TotalPayManager.TotalPayListener listener;

    /**
     * The confirm click fills all of these except orderId, which payWithOrder sets;
     * buildQueryString reads them all, so the click must come before payWithOrder.
     */
    private String merId;
    private String merKey;
    private String orderId;
    private String payAmount;
    private String verifyAmount;
    private String productId;
    private String productCategory;
    private String productDesc;
    private String returnUrl;
    private String cardNo;
    private String cardPwd;
    private String userId;
    private String userRegTime;

    /**
     * Spinner labels, where index 0 is a prompt entry that has no code.
     */
    private static final String[] cardTypeNames = new String[] { "请选择充值卡类型", "移动卡",
            "联通卡", "电信卡" };

    /**
     * Parallel to cardTypeNames, with index 0 left null, so picking the prompt leaves cardTypeCode
     * null and validateCardInput rejects the form.
     */
    private static final String[] cardTypeCodes = new String[cardTypeNames.length];

    static {
        cardTypeCodes[1] = "SZX";
        cardTypeCodes[2] = "UNICOM";
        cardTypeCodes[3] = "TELECOM";
    }

    /**
     * Face values offered by the amount spinner; the chosen string is sent as pa7_cardAmt and
     * validated to lie between 0 and 1000.
     */
    private static final String[] cardAmounts = new String[] { "50", "100" };

    private String cardTypeCode;
    private String cardAmount;
    private TpProgressDialog processingDialog;

    /**
     * The no-argument Handler binds to the Looper of the thread that builds this object, so
     * background tasks post here instead of touching views directly.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Recorded before the switch, so even a dialog message changes what isReentrant
            // reports.
            state = msg.what;
            switch (msg.what) {
            case SHOW_PROCESSING_DIALOG:
                // The dialog is built once, non-cancelable and with a default text; later shows
                // reuse it and replace the text only when msg.obj is non-null, so
                // showProcessing(null) keeps whatever text was last set.
                if (null == processingDialog) {
                    processingDialog = new TpProgressDialog(context);
                    processingDialog.setMessage("请稍候");
                    processingDialog.setCancelable(false);
                }
                if (null != msg.obj) {
                    processingDialog.setMessage((String) msg.obj);
                }
                processingDialog.show();
                Logger2.logDebug(Util.getLogName(getClass()),
                        "SHOW_PROCESSING_DIALOG");
                break;
            case HIDE_PROCESSING_DIALOG:
                // Hiding does nothing when the dialog was never built or is already gone, so extra
                // hide messages are harmless.
                if (null != processingDialog && processingDialog.isShowing()) {
                    processingDialog.dismiss();
                    Logger2.logDebug(Util.getLogName(getClass()),
                            "HIDE_PROCESSING_DIALOG");
                }
                break;
            case SHOW_YEEPAYINFO:
                showInfoPage();
                break;
            case SHOW_YEEPAYMAIN:
                showMainPage();
                break;
            case SHOW_YEEPAYFAIL:
                showFailPage((String) msg.obj);
                break;
            case SHOW_YEEPAYSUCCESS:
                showSuccessPage((String) msg.obj);
                break;
            case SHOW_ERROR_TOAST:
                Toast.makeText(context, (String) msg.obj, Toast.LENGTH_SHORT);
                break;
            }
        }

    };

    /**
     * Only stores its inputs and posts the form page; the charge itself starts when the user
     * confirms.
     */
    @Override
    public void pay2(PaymentContext context, PaymentDetail paymentDetail,
            TotalPayManager.TotalPayListener listener) {
        this.context = context.getContext();
        billing = context.getBilling();
        this.listener = listener;
        this.paymentDetail = paymentDetail;
        handler.sendEmptyMessage(SHOW_YEEPAYMAIN);
    }

    /**
     * Help page whose back button posts the form again; the form is re-inflated from its layout,
     * so the card number and password typed earlier are not kept on screen.
     */
    private void showInfoPage() {
        final Activity activity = (Activity) context;
        try {
            ViewGroup layout = (ViewGroup) Util.inflateView(activity,
                    "tp_yeepaycp_info");
            activity.setContentView(layout);

            Button backButton = (Button) Util.findViewByName(activity, layout,
                    "tp_yeepaycp_back_button");
            backButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    handler.sendEmptyMessage(SHOW_YEEPAYMAIN);
                }
            });

            TextView infoText = (TextView) Util.findViewByName(activity, layout,
                    "tp_yeepaycp_info_text");
            // The help text is an HTML string resource rendered through Html.fromHtml.
            String infoDetail = context.getString(Util.getStringIdentifier(
                    context, "tp_yeepaycp_info_detail"));
            infoText.setText(Html.fromHtml(infoDetail));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Final failure page whose message is HTML, as the polling texts use <br /> and <b>; only its
     * back button reports onFail to the listener.
     */
    private void showFailPage(String message) {
        // Posted rather than called directly, so the dialog is dismissed after the current page
        // message has been handled.
        hideProcessingDialog();
        final Activity activity = (Activity) context;

        try {
            ViewGroup layout = (ViewGroup) Util.inflateView(activity,
                    "tp_yeepaycp_fail");
            activity.setContentView(layout);

            TextView failReason = (TextView) Util.findViewByName(activity,
                    layout, "tp_yeepaycp_fail_reason");

            failReason.setText(Html.fromHtml(message));

            Button backButton = (Button) Util.findViewByName(activity, layout,
                    "tp_yeepaycp_back_button");
            backButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (null != listener) {
                        listener.onFail("Billing fail", paymentDetail);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Mirrors showFailPage; the listener hears onSuccess only when the user presses back.
     */
    private void showSuccessPage(String message) {
        hideProcessingDialog();
        final Activity activity = (Activity) context;

        try {
            ViewGroup layout = (ViewGroup) Util.inflateView(activity,
                    "tp_yeepaycp_success");
            activity.setContentView(layout);

            TextView successInfo = (TextView) Util.findViewByName(activity,
                    layout, "tp_yeepaycp_success_info");

            successInfo.setText(Html.fromHtml(message));

            Button backButton = (Button) Util.findViewByName(activity, layout,
                    "tp_yeepaycp_back_button");
            backButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (null != listener) {
                        listener.onSuccess(paymentDetail);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the card form and wires both spinners to cardTypeCode and cardAmount, which keep the
     * current selections between taps.
     */
    private void showMainPage() {
        try {
            final Activity activity = (Activity) context;

            final ViewGroup layout = (ViewGroup) Util.inflateView(activity,
                    "tp_yeepaycp_main");

            Spinner cardTypeSpinner = (Spinner) Util.findViewByName(activity,
                    layout, "tp_yeepaycp_cardtype");
            ArrayAdapter<String> typeAdapter = new ArrayAdapter<String>(activity,
                    Util.getLayoutIdentifier(context, "tp_layout_spinner"),
                    cardTypeNames);
            typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            cardTypeSpinner.setAdapter(typeAdapter);
            cardTypeSpinner
                    .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                        @Override
                        public void onItemSelected(AdapterView<?> parent,
                                View view, int position, long id) {
                            // The position maps straight into the parallel code array: position 2
                            // gives "UNICOM" and position 0 gives null.
                            cardTypeCode = cardTypeCodes[position];
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                            cardTypeCode = null;
                        }
                    });

            Spinner cardAmountSpinner = (Spinner) Util.findViewByName(activity,
                    layout, "tp_yeepaycp_cardamt");
            ArrayAdapter<String> amountAdapter = new ArrayAdapter<String>(activity,
                    Util.getLayoutIdentifier(context, "tp_layout_spinner"),
                    cardAmounts);
            amountAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            cardAmountSpinner.setAdapter(amountAdapter);
            cardAmountSpinner
                    .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                        @Override
                        public void onItemSelected(AdapterView<?> parent,
                                View view, int position, long id) {
                            cardAmount = cardAmounts[position];
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                            cardAmount = null;
                        }
                    });
            activity.setContentView(layout);

            final Button confirmButton = (Button) Util.findViewByName(activity,
                    layout, "tp_yeepaycp_confirm_button");
            confirmButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The merchant ID and key come from the payment's parameters; merId is also
                    // handed to BillingService as appid below.
                    merId = paymentDetail.getParam("MerId");
                    merKey = paymentDetail.getParam("MerKey");
                    // 价格不低于10
                    int payAmt = paymentDetail.getPrice();
                    payAmt = payAmt >= 10 ? payAmt : 10;
                    // Example: a price of 600 gives "6.0", 1234 gives "12.34", and 5 is raised to
                    // 10 and gives "0.1".
                    payAmount = String.valueOf((float) payAmt / 100);
                    verifyAmount = "true";

                    try {
                        // On a JSONException, productId keeps whatever value it held before and
                        // the click carries on.
                        productId = BillingService.getProductId(billing);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    productCategory = "手机游戏";
                    // Contains a space, which toUrl later turns into %20.
                    productDesc = Build.MANUFACTURER + " " + Build.MODEL;
                    // The gateway is told to report to the billing server's escrow result path for
                    // this payment type.
                    returnUrl = getResultUrl();

                    cardNo = ((EditText) Util.findViewByName(activity, layout,
                            "tp_yeepaycp_cardno")).getText().toString();
                    cardPwd = ((EditText) Util.findViewByName(activity, layout,
                            "tp_yeepaycp_cardpwd")).getText().toString();

                    // The registration time is stored per device ID: the first confirm on a device
                    // saves the current time as yyyy-MM-dd HH:mm:ss, and later confirms reuse it,
                    // even after a restart, because it lives in SharedPreferences.
                    userId = Util.getDeviceUniqueID(context);
                    userRegTime = loadUserRegTime(activity, userId);
                    if (null == userRegTime) {
                        userRegTime = new SimpleDateFormat(
                                "yyyy-MM-dd HH:mm:ss").format(new Date());
                        saveUserRegTime(context, userId, userRegTime);
                    }

                    // All the fields above are set even when validation fails, but nothing is sent
                    // until it passes.
                    if (validateCardInput()) {
                        // Disabled so that a second tap cannot start another billing; a fresh,
                        // enabled button appears only when the form is rebuilt.
                        confirmButton.setEnabled(false);
                        // 用户确认收起键盘
                        InputMethodManager imm = (InputMethodManager) context
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (null != activity.getCurrentFocus()) {
                            imm.hideSoftInputFromWindow(activity
                                    .getCurrentFocus().getWindowToken(),
                                    InputMethodManager.HIDE_NOT_ALWAYS);
                        }
                        // The dialog goes up before createBilling, so progress is visible while
                        // the order is created and the card submitted.
                        showProcessingDialog();
                        BillingService.getInstance(context).putParam("appid", merId);
                        // This object is passed as the callback; payWithOrder below takes an order
                        // JSON, and onError takes a failure.
                        BillingService.getInstance(context).createBilling(paymentDetail,
                                YeepayCardBilling.this, billing);
                    }
                }
            });

            TextView infoText = (TextView) Util.findViewByName(activity, layout,
                    "tp_yeepaycp_info");
            infoText.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    // Opens the help page, and the form is rebuilt when the user comes back.
                    handler.sendEmptyMessage(SHOW_YEEPAYINFO);
                }
            });
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks in a fixed order that a type is selected, the amount parses to a value from 0 to
     * 1000, the card number has 1 to 20 characters and the password 1 to 19; the first failure
     * shows its toast and returns false. Example: a 21-digit card number fails at its length check
     * even if the password is empty.
     */
    private boolean validateCardInput() {
        boolean validated = false;

        if (cardTypeCode == null) {
            Toast.makeText(context, "充值卡类型未选择", Toast.LENGTH_SHORT).show();
        } else if (cardAmount.length() > 0) {
            try {
                int amt = Integer.parseInt(cardAmount);
                // An out-of-range value is sent through the same catch as an unparsable one, so
                // both get the illegal-amount toast.
                if (amt < 0 || amt > 1000) {
                    throw new NumberFormatException();
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
                Toast.makeText(context, "非法的充值卡面额" + cardAmount,
                        Toast.LENGTH_SHORT).show();
                return validated;
            }

            if (cardNo.length() <= 0) {
                Toast.makeText(context, "卡号未填写", Toast.LENGTH_SHORT).show();
            } else if (cardNo.length() > 20) {
                Toast.makeText(context, "卡号非法", Toast.LENGTH_SHORT).show();
            } else {
                if (cardPwd.length() <= 0) {
                    Toast.makeText(context, "卡密未填写", Toast.LENGTH_SHORT)
                            .show();
                } else if (cardPwd.length() > 19) {
                    Toast.makeText(context, "卡密非法", Toast.LENGTH_SHORT)
                            .show();
                } else {
                    validated = true;
                }
            }
        } else {
            Toast.makeText(context, "面额未填写", Toast.LENGTH_SHORT).show();
        }
        return validated;
    }

    /**
     * Returns null when no time is stored for this device ID, which the confirm click treats as
     * first use.
     */
    private String loadUserRegTime(Context context, String userId) {
        // application context
        SharedPreferences sharedPref = context.getApplicationContext()
                .getSharedPreferences(TP_YEEPAY_USERS, Context.MODE_PRIVATE);
        return sharedPref.getString(userId, null);
    }

    private void saveUserRegTime(Context context, String userId,
            String userRegTime) {
        // application context
        SharedPreferences sharedPref = context.getApplicationContext()
                .getSharedPreferences(TP_YEEPAY_USERS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        // commit writes synchronously, so the stored time is on disk before the card request is
        // built.
        editor.putString(userId, userRegTime).commit();
    }

    @Override
    public boolean isAsyncPay() {
        // The result arrives later through the polling path, not from pay2.
        return true;
    }

    @Override
    public void onNewIntent(Intent intent) {

    }

    @Override
    public int getPaymentType() {
        return PaymentHandler.PAYMENT_TYPE_YEEPAYCP;
    }

    /**
     * Test mode picks the staging host, and both hosts share the same path.
     */
    private String getCreateUrl() {
        return (TotalPayManager.isTestMode(context) ? "http://staging.payhost.example"
                : "http://pay.payhost.example") + "/cardpro/req.jsp";
    }

    /**
     * Example: for a payment type T, the URL ends in /totalpayserver/escrow/T/order/result.
     */
    private String getResultUrl() {
        StringBuilder sb = new StringBuilder();
        sb.append(
                TotalPayManager.isTestMode(context) ? "http://staging.payhost.example"
                        : "http://pay.payhost.example")
                .append("/totalpayserver/escrow/").append(getPaymentType())
                .append("/order/result");

        return sb.toString();
    }

    /**
     * Values are appended raw in a fixed order, with pa_MP empty and MerKey last, and toUrl does
     * the escaping afterwards; for example, cardTypeCode "SZX" gives pd_FrpId=SZX.
     */
    private String buildQueryString() throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();

        sb.append("?").append("p1_MerId=").append(merId).append("&").append("p2_Order=")
                .append(orderId).append("&").append("p3_Amt=").append(payAmount)
                .append("&").append("p4_verifyAmt=").append(verifyAmount)
                .append("&").append("p5_Pid=").append(productId).append("&")
                .append("p6_Pcat=").append(productCategory).append("&")
                .append("p7_Pdesc=").append(productDesc).append("&")
                .append("p8_Url=").append(returnUrl).append("&")
                .append("pa_MP=").append("&")
                .append("pa7_cardAmt=").append(cardAmount).append("&")
                .append("pa8_cardNo=").append(cardNo).append("&")
                .append("pa9_cardPwd=").append(cardPwd).append("&")
                .append("pd_FrpId=").append(cardTypeCode).append("&")
                .append("pz_userId=").append(userId).append("&")
                .append("pz1_userRegTime=").append(userRegTime).append("&")
                .append("MerKey=").append(merKey);

        return sb.toString();
    }

    /**
     * Parsing and then rebuilding through the five-part URI constructor quotes characters that are
     * illegal in each component, and toASCIIString turns non-ASCII characters into UTF-8 percent
     * escapes; a space in productDesc becomes %20.
     */
    private URL toUrl(String spec) throws Exception {
        URL url = new URL(spec);
        // ASCII form: the product category is Chinese, sent percent-encoded as UTF-8.
        return new URL(new URI(url.getProtocol(), url.getAuthority(), url.getPath(),
                url.getQuery(), url.getRef()).toASCIIString());
    }

    @Override
    public void payWithOrder(JSONObject order) throws Exception {
        // Read before the task starts, so a missing orderid throws to the caller and nothing is
        // sent.
        orderId = order.getString("orderid");
        // Network work is handed to Util.executeTask so that it does not run inside handleMessage,
        // and every outcome reaches the UI as a handler message.
        Util.executeTask(new Runnable() {
            
            @Override
            public void run() {
                HttpURLConnection conn = null;

                try {
                    URL url = toUrl(getCreateUrl() + buildQueryString());

                    // 请求参数含卡密与商户密钥，不写入日志
                    Logger2.logDebug(Util.getLogName(getClass()), "Create:"
                            + getCreateUrl());

                    conn = (HttpURLConnection) url.openConnection();
                    conn.setConnectTimeout(10000);
                    conn.setRequestMethod("GET");

                    conn.connect();

                    int responseCode = conn.getResponseCode();
                    Logger2.logDebug(Util.getLogName(getClass()), "RESPONSE:"
                            + responseCode);

                    // A status other than 200 becomes an exception, which the catch turns into the
                    // fail page showing this text.
                    if (responseCode != HttpURLConnection.HTTP_OK) {
                        throw new Exception("响应码错误:" + responseCode);
                    }

                    String response = Util.consumeStream(conn.getInputStream());
                    Logger2.logDebug(Util.getLogName(getClass()), "RESPONSE:"
                            + response);

                    // Two response formats are recognized: a status marker closed by ']' and an
                    // errorCode: marker closed by ';'. Example: in "...errorCode:66;..." the
                    // substring between the marker and the ';' is "66", so errCode is 66. If
                    // neither marker is found, an illegal-order exception is thrown; a marker
                    // without its closer throws an unknown-error exception carrying the whole
                    // response.
                    String preStr = "订单的提交状态[r1_Code：";
                    int start = response.indexOf("订单的提交状态[r1_Code：");

                    int end = -1;

                    if (start == -1) {
                        preStr = "errorCode:";
                        start = response.indexOf("errorCode:");
                        if (start == -1) {
                            throw new Exception("非法订单");
                        }
                        end = response.indexOf(";", start);
                    } else {
                        end = response.indexOf("]", start);
                    }

                    if (end == -1) {
                        throw new Exception("未知错误" + response);
                    }

                    // Non-numeric text between the markers also lands in the catch and shows the
                    // NumberFormatException message.
                    int errCode = Integer.parseInt(response.substring(start
                            + preStr.length(), end));

                    String errInfo = null;

                    // Only code 1 continues to polling; every other code ends as an exception
                    // whose text the fail page shows.
                    switch (errCode) {
                    case 1:
                        // The progress text changes but the dialog stays up, and polling starts
                        // only after a fixed 12-second wait on this task's thread.
                        showProcessing("正在获取支付结果，该过程可能需要2分钟，请耐心等待");
                        // 停12s后查询支付结果
                        SystemClock.sleep(12000);
                        queryPaymentResult(0);
                        // Returning from inside try still runs finally, so the gateway connection
                        // is closed once polling has been scheduled.
                        return;
                    case 2:
                        errInfo = "卡密成功处理过或者提交卡号过于频繁";
                        break;
                    case 5:
                        errInfo = "卡数量过多，目前最多支持10张卡";
                        break;
                    case 11:
                        errInfo = "订单号重复";
                        break;
                    case 66:
                        errInfo = "支付金额有误";
                        break;
                    case 95:
                        errInfo = "支付方式未开通";
                        break;
                    case 112:
                        errInfo = "业务状态不可用，未开通此类卡业务";
                        break;
                    case 8001:
                        errInfo = "卡面额组填写错误";
                        break;
                    case 8002:
                        errInfo = "卡号密码为空或者数量不相等（使用组合支付时）";
                        break;
                    case -1:
                        errInfo = "签名较验失败或未知错误";
                        break;
                    default:
                        errInfo = "未知错误" + response;
                    }
                    throw new Exception(errInfo);
                } catch (Exception e) {
                    // The exception message becomes the fail page text, so the texts set above are
                    // what the user sees.
                    handler.sendMessage(handler.obtainMessage(SHOW_YEEPAYFAIL,
                            e.getMessage()));
                    Logger2.logWarning(Util.getLogName(getClass()),
                            "Validate Billing Error" + e.getMessage());
                } finally {
                    if (null != conn) {
                        conn.disconnect();
                    }
                }
            }
            
        });
    }

    /**
     * retries counts earlier attempts; each attempt runs as a new task, and the wait between
     * attempts happens in the finally block on the task's thread.
     */
    private void queryPaymentResult(final int retries) {
        Util.executeTask(new Runnable() {

            @Override
            public void run() {
                HttpURLConnection conn = null;
                // These defaults apply when the request or the parse fails: serState 0 counts as
                // still pending, so network errors are retried just like an unfinished payment.
                String balance = "0";
                int serState = 0;
                String failRemark = "网络错误";
                try {
                    // Built from the billing server base plus tpbilling/ and the billing's numeric
                    // id; for example, id 42 ends the URL in tpbilling/42.
                    URL url = toUrl(BillingService.getServerUrl(context) + "tpbilling/"
                            + billing.getInt("id"));

                    Logger2.logDebug(Util.getLogName(getClass()), "GET:" + url);

                    conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("GET");
                    conn.setConnectTimeout(10000);

                    conn.connect();

                    int responseCode = conn.getResponseCode();

                    Logger2.logDebug(Util.getLogName(getClass()), "RESPONSE:"
                            + responseCode);

                    if (responseCode != HttpURLConnection.HTTP_OK) {
                        throw new Exception("ResponseCode:" + responseCode);
                    }

                    String response = Util.consumeStream(conn.getInputStream());

                    Logger2.logDebug(Util.getLogName(getClass()), "RESPONSE:"
                            + response);

                    JSONObject resp = new JSONObject(response);
                    // serState 1 means success with a balance, a value above 1 means a final
                    // failure with failRemark, and anything else means still pending.
                    serState = Integer.parseInt(resp.getString("serState"));

                    if (serState == 1) {
                        balance = resp.getString("balanceamt");
                    } else {
                        // If failRemark is missing, serState is already set when the JSONException
                        // is thrown, so the failure page shows the default network-error remark.
                        failRemark = resp.getString("failRemark");
                    }
                } catch (Exception e) {
                    Logger2.logWarning(Util.getLogName(getClass()), e.getMessage());
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                    // The decision runs in finally, so a request that threw still reaches one of
                    // the outcomes below.
                    if (serState == 1) {
                        hideProcessingDialog();
                        handler.sendMessage(handler.obtainMessage(
                                SHOW_YEEPAYSUCCESS, "支付成功，本次支付金额为"
                                        + payAmount + "元，卡内余额" + balance
                                        + "元<br /><b>余额有效期为1个月<b/>，在有效期内您可以多次使用直至余额为0，谢谢"));
                    } else {
                        if (serState > 1) {
                            hideProcessingDialog();
                            handler.sendMessage(handler
                                    .obtainMessage(
                                            SHOW_YEEPAYFAIL,
                                            "很遗憾，本次支付失败，您可以返回重新进行支付。<br />失败原因："
                                                    + failRemark));

                        } else {
                            // 每30s查询一次，最多查询4次
                            if (retries > 2) {
                                hideProcessingDialog();
                                handler.sendMessage(handler.obtainMessage(
                                        SHOW_YEEPAYFAIL, getUnfinishedMessage()));
                            } else {
                                // Trace: the attempts with retries 0, 1 and 2 each sleep 30
                                // seconds and start the next one, and the attempt with retries 3
                                // gives up. A payment that stays pending is therefore polled 4
                                // times over about 12 + 3×30 = 102 seconds, plus request time.
                                SystemClock.sleep(30000);
                                queryPaymentResult(retries + 1);
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Shown when polling ends without a final state; orderId appears in bold HTML.
     */
    private String getUnfinishedMessage() {
        return "支付未完成，您的订单号码为：<b>" + orderId
                + "</b>，请牢记订单号码，致电客服解决问题，客服电话：010-00000000。";
    }

    /**
     * Logs the error and reports onFail straight to the listener, without showing a page.
     */
    @Override
    public void onError(Exception e) {
        Logger2.logWarning(Util.getLogName(getClass()),
                "Fail to create billing." + e);
        listener.onFail("Create Billing Error", paymentDetail);
    }

    private void showProcessingDialog() {
        showProcessing(null);
    }

    /**
     * A null message keeps the dialog's current text.
     */
    private void showProcessing(String message) {
        handler.sendMessage(handler.obtainMessage(SHOW_PROCESSING_DIALOG,
                message));
    }

    private void hideProcessingDialog() {
        handler.sendEmptyMessage(HIDE_PROCESSING_DIALOG);
    }

    /**
     * True only while the form page is the last thing handled; any dialog or result message
     * afterwards makes it false.
     */
    @Override
    public boolean isReentrant() {
        return state == SHOW_YEEPAYMAIN;
    }
}
