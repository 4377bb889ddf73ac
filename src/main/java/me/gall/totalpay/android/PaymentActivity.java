/*
 * Runs one payment request from start to end. It reads the price and product from the Intent and
 * creates a billing record. It then gathers charge options (paid in sequence, possibly several
 * adding up to the price) and escrow options (one pick pays the whole price), either from the
 * server or from bundled config assets. Depending on the settings and what was found, it pays
 * charges automatically, pays a lone escrow directly, or shows a picker list. Every dialog, toast
 * and view change goes as a message to handleMessage on a main-looper Handler, while network
 * checks, billing requests and plugin downloads run through Util.executeTask. The outcome is
 * reported to BillingService and the TotalPayManager listener; in mobile-proxy mode it is first
 * uploaded through FORCE_UPLOAD_BILLING_RESULT, and the activity finishes only after that upload
 * settles.
 */
package me.gall.totalpay.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.gall.totalpay.android.TotalPayManager.TotalPayListener;
import me.gall.totalpay.android.channel.AlipayPayment;
import me.gall.totalpay.android.channel.BasePaymentAdapter;
import me.gall.totalpay.android.channel.PaymentHandler;
import me.gall.totalpay.android.channel.SmsPayment;
import me.gall.totalpay.android.channel.YeepayCardBilling;
import me.gall.totalpay.android.dialog.TpAlertDialog;
import me.gall.totalpay.android.dialog.TpProgressDialog;
import me.gall.totalpay.android.log.LogcatWriter;
import me.gall.totalpay.android.log.Logger2;
import me.gall.totalpay.android.log.PreferenceStore;

import mm.purchasesdk.OnPurchaseListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentActivity extends Activity implements Handler.Callback, PaymentContext {

	/**
	 * Message codes read by handleMessage. The two dialog codes are public, so code holding a
	 * PaymentContext can pass them to sendUIMessage.
	 */
	public static final int SHOW_PROCESSING_DIALOG = 1;
	public static final int HIDE_PROCESSING_DIALOG = 2;
	private static final int SHOW_MULTIPAY_UI = 3;
	private static final int PAY_SUCCESS_TOAST = 4;
	private static final int PAY_FAIL_TOAST = 5;
	private static final int PAY_CANCEL_TOAST = 6;
	private static final int SHOW_RETRY_DIALOG = 7;
	private static final int SHOW_CONNECT_DIALOG = 9;
	/**
	 * Carries an Integer result state in msg.obj: 1 for success, 4 for failure and 5 for cancel.
	 * These are the same states given to reportResult in the non-proxy paths.
	 */
	private static final int FORCE_UPLOAD_BILLING_RESULT = 10;

	/**
	 * Indexed directly by Util.getCurrentCarrier() when the multipay list is built, so carrier
	 * values must stay within 0..3. Index 0 holds a placeholder name.
	 */
	private static final String[] carrierImageNames = new String[] {
			"null", "tp_img_cmcc", "tp_img_unicom", "tp_img_telecom"
	};

	// 双击退出的标签变量
	private boolean exitPressed = false;
	/**
	 * Requested amount from the PRICE extra. dispatchPaymentFlow subtracts paidAmount from it each
	 * time it runs, so afterwards it holds the amount shown as still due.
	 */
	private int price;
	/**
	 * Taken from the TYPE extra. "escrow" hides charge options, "charges" hides escrow rows in the
	 * list, and any other value allows both.
	 */
	private String type;
	private String productName;
	private String productType;
	private String merchantOrderId;
	/**
	 * Created by BillingService.createBilling for each request. Its "paymenttype" field is
	 * overwritten before every attempt, and the whole object is passed to each reportResult call.
	 */
	private JSONObject billing;
	/**
	 * Parsed from billing-plugins.conf as an array of objects with "billingType" and "className".
	 * getBillingClassName reloads it if it is still null.
	 */
	private JSONArray billingPlugins;
	/**
	 * Set when the user opens wireless settings from the connect dialog. onResume reads it once
	 * and clears it.
	 */
	private boolean needNetworkRecheck;
	private TpProgressDialog processingDialog;
	/**
	 * Callback from the latest checkNetwork call. The connect dialog's return button and onResume
	 * both act on it.
	 */
	private NetworkCallback networkCallback;
	/**
	 * Adapter for the current attempt. onNewIntent, onActivityResult, onPause and onResume forward
	 * to it when it is non-null.
	 */
	private PaymentHandler billingAdapter;
	private Handler handler;
	/**
	 * While true, dispatchPaymentFlow pays charges automatically even when escrows exist. It is
	 * cleared after a charge fails with escrows available, or when no adapter could be built, so
	 * the next dispatch shows the other choices.
	 */
	private boolean payChargesFirstAutoTry = false;
	private PaymentDetail currentDetail;
	private String randomCode;
	private String text;

	/**
	 * Every charge option for this request. Retry rebuilds pendingCharges from it.
	 */
	private ArrayList<PaymentDetail> charges;
	/**
	 * Escrow options in list order. selectPayment indexes into this list.
	 */
	private ArrayList<PaymentDetail> escrows;

	/**
	 * Queue of charges still to try. payNextCharge removes from its head, and a new list is made
	 * from charges or from a refilter rather than reusing this one.
	 */
	private List<PaymentDetail> pendingCharges;
	/**
	 * Sum of prices that succeeded in this activity. It is sent with each result report and passed
	 * to onComplete.
	 */
	private int paidAmount = 0;
	/**
	 * True when the first row of the multipay list stands for the whole charges queue. In that
	 * case every escrow row sits one position lower.
	 */
	private boolean hasChargesOption;
	private boolean disableToast;

	public PaymentActivity() {
		randomCode = null;
		charges = new ArrayList<PaymentDetail>();
		escrows = new ArrayList<PaymentDetail>();
	}

	private void showProcessingDialogDefault() {
		showProcessingDialog(null);
	}

	/**
	 * A null message makes handleMessage show its default waiting text.
	 */
	private void showProcessingDialog(String message) {
		handler.sendMessage(handler.obtainMessage(
				SHOW_PROCESSING_DIALOG, message));
	}

	/**
	 * Does nothing until a payment attempt has set billingAdapter.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		Logger2.logDebug(Util.getLogName(this.getClass()),
				"onNewIntent:" + intent.getAction());
		if (billingAdapter != null)
			billingAdapter.onNewIntent(intent);
	}

	/**
	 * The request and result codes are ignored. Only the returned Intent, which may be null,
	 * reaches the adapter, through the same onNewIntent path as new intents.
	 */
	@Override
	public void onActivityResult(int code, int result, Intent data) {
		Logger2.logDebug(Util.getLogName(this.getClass()),
				"onActivityResult:" + (data == null ? null : data.getAction()));
		if (billingAdapter != null)
			billingAdapter.onNewIntent(data);
	}

	private void hideProcessingDialog() {
		handler.sendEmptyMessage(HIDE_PROCESSING_DIALOG);
	}

	/**
	 * The first press shows a notice and arms exitPressed, and the second press cancels the
	 * payment. Nothing in this class resets the flag after a delay, so any later back press
	 * cancels.
	 */
	@Override
	public void onBackPressed() {
		if (exitPressed) {
			exitPressed = false;
			cancelPayment();
		} else {
			exitPressed = true;
			try {
				Toast.makeText(
						this,
						Util.getStringIdentifier(this, "tp_string_exit_notify"),
						Toast.LENGTH_SHORT).show();
			} catch (Exception ex) {
				ex.printStackTrace();
			}

		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (billingAdapter != null)
			billingAdapter.onPause();
	}

	private void cancelPayment() {
		finishAsCancelled(null);
	}

	/**
	 * Toasts are dropped when the DISABLETOAST extra was true. The retry and network dialogs still
	 * appear.
	 */
	private void showPaySuccessToast() {
		if (!disableToast)
			handler.sendEmptyMessage(PAY_SUCCESS_TOAST);
	}

	private void showPayFailToast(String message) {
		if (!disableToast)
			handler.sendMessage(handler.obtainMessage(PAY_FAIL_TOAST, message));
	}

	private void showRetryDialog(String message) {
		handler.sendMessage(handler.obtainMessage(SHOW_RETRY_DIALOG, message));
	}

	private void showPayCancelToast(String message) {
		if (!disableToast)
			handler.sendMessage(handler.obtainMessage(PAY_CANCEL_TOAST, message));
	}

	/**
	 * Marks the billing as having no payment type. In proxy mode it then queues a forced upload
	 * with state 5, and that upload path notifies the listener and finishes. Otherwise it shows
	 * the cancel toast, reports state 5, calls onCancel and finishes at once.
	 */
	private void finishAsCancelled(String message) {
		hideProcessingDialog();
		try {
			billing.put("paymenttype", PaymentHandler.PAYMENT_TYPE_NOT_SET);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (TotalPayManager.isMobileProxyClient()) {
			Message cancelmsg = new Message();
			cancelmsg.obj = 5;
			cancelmsg.what = FORCE_UPLOAD_BILLING_RESULT;
			handler.sendMessage(cancelmsg);
		} else {
			showPayCancelToast(message);
			BillingService.getInstance(this).reportResult(billing, 5);
			if (TotalPayManager.getListener() != null)
				TotalPayManager.getListener().onCancel();
			finish();
		}
	}

	/**
	 * Sends a GET to "agentbilling" on the server URL with the random code as a query parameter. A
	 * non-200 code is thrown and caught like any other error, so every failure returns an empty
	 * JSONObject rather than null.
	 */
	private JSONObject fetchBillingByRandomCode(String randomCode) {
		Logger2.logDebug(Util.getLogName(this.getClass()),
				"getBillingByRandomCode:" + randomCode);
		JSONObject responseObj = new JSONObject();
		HttpURLConnection conn = null;
		try {
			URL billingUrl = new URL(BillingService.getServerUrl(this)
					+ "agentbilling?mRandomCode=" + randomCode);
			conn = (HttpURLConnection) billingUrl.openConnection();
			conn.addRequestProperty("content-type", "application/json");
			conn.setDoOutput(true);
			conn.setRequestMethod("GET");
			conn.setConnectTimeout(10000);
			int code = conn.getResponseCode();
			Logger2.logDebug(Util.getLogName(this.getClass()), "ResponseCode:"
					+ code);
			if (code == HttpURLConnection.HTTP_OK) {
				responseObj = new JSONObject(
						Util.consumeStream(conn.getInputStream()));
			} else {
				throw new IllegalArgumentException("responseCode:" + code);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (conn != null)
				conn.disconnect();
		}
		return responseObj;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The title feature must be requested before super.onCreate and before any content is set,
		// or the window rejects it.
		if (TotalPayManager.isMobileProxyClient())
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		Util.setAppRunning(true);
		Util.detectCarrier(this);
		this.text = null;
		this.price = 0;
		this.type = null;
		Intent intent = getIntent();
		// Bound to the main looper with this activity as callback, so handleMessage runs on the UI
		// thread whichever thread sends the message.
		handler = new Handler(Looper.getMainLooper(), this);
		price = intent.getIntExtra("PRICE", 0);
		type = intent.getStringExtra("TYPE");
		productName = intent.getStringExtra("PRODUCT");
		if (productName == null) {
			// Missing extras get defaults: the product name from Util.getDefaultProductName and
			// the product type "app".
			productName = Util.getDefaultProductName(this);
		}
		randomCode = intent.getStringExtra("RANDOMCODE");
		productType = intent.getStringExtra("PRODUCTTYPE");
		if (productType == null) {
			productType = "app";
		}
		merchantOrderId = intent.getStringExtra("MERCHANTORDERID");
		disableToast = intent.getBooleanExtra("DISABLETOAST", false);
		// If reading or parsing this asset fails, billingPlugins stays null and
		// getBillingClassName tries the asset again later.
		InputStream is = AssetConfigManager.getInstance(this).readAsset(
				"billing-plugins.conf");
		try {

			billingPlugins = new JSONArray(Util.consumeStream(is));
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Starts the flow. The rest of the setup runs on a background task, so onCreate returns
		// without waiting for the network.
		startBillingRequest(price, type);

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Lets the shared alert dialog redraw for the new configuration before the normal handling
		// runs.
		TpAlertDialog.getInstance(this).refresh();
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Runs off the UI thread. It fetches charges and escrows together from BillingService, appends
	 * them to the lists, copies charges into pendingCharges and dispatches. Any exception, such as
	 * a network error or a missing "charges" or "escrows" key, posts a retry-or-cancel dialog to
	 * the main looper.
	 */
	private void requestBilling(String type, int price) {
		showProcessingDialog("正在获取支付信息");
		Logger2.logDebug(Util.getLogName(this.getClass()),
				"Online requesting...");
		try {
			JSONObject response = BillingService.getInstance(this)
					.fetchCharges(billing, randomCode);
			JSONArray chargeList = response.getJSONArray("charges");
			Logger2.logDebug(Util.getLogName(this.getClass()),
					"There are " + chargeList.length() + " charges in all.");
			for (int i = 0; i < chargeList.length(); i++) {
				this.charges.add(new PaymentDetail(chargeList.getJSONObject(i), PaymentDetail.MODE_CHARGES));
			}
			JSONArray escrowList = response.getJSONArray("escrows");
			Logger2.logDebug(Util.getLogName(this.getClass()),
					"There are " + escrowList.length() + " escrow in all.");
			for (int i = 0; i < escrowList.length(); i++) {
				this.escrows.add(new PaymentDetail(escrowList.getJSONObject(i), PaymentDetail.MODE_ESCROW));
			}
			pendingCharges = new ArrayList<PaymentDetail>(charges);
			dispatchPaymentFlow();
		} catch (final Exception ex) {
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					Logger2.logDebug(Util.getLogName(this.getClass()),
							"Create billing request failed." + ex);
					final TpAlertDialog alertDialog = TpAlertDialog.getInstance(PaymentActivity.this);
					alertDialog.setTitle("支付失败");
					alertDialog.setAppendServiceMessage(true);
					alertDialog.setServiceMessage("");
					alertDialog.setMessage("网络通讯错误");
					
					alertDialog.setLeftButton("重试", new View.OnClickListener() {
						public void onClick(View v) {
							alertDialog.dismiss();
							// The click handler runs on the UI thread, so the retry is passed to
							// Util.executeTask before requestBilling does its network call.
							Util.executeTask(new Runnable() {

								@Override
								public void run() {
									requestBilling(type, price);
								}

							});
						}
					});

					alertDialog.setRightButton("取消", new View.OnClickListener() {
						public void onClick(View v) {
							hideProcessingDialog();
							alertDialog.dismiss();
							cancelPayment();
						}
					});
					alertDialog.setCancelable(false);
					alertDialog.show();
					
					Logger2.logDebug(Util.getLogName(this.getClass()), "网络通讯错误");
				}
			});
			

		}
	}


	/**
	 * Clears the option lists and paidAmount and creates a new billing record. On a background
	 * task it then waits for TotalPayManager to finish initializing, reads the notification
	 * settings, tests the connection and picks one of three paths: online request, waiting for a
	 * network, or offline config.
	 */
	private void startBillingRequest(final int price, final String type) {
		Logger2.logDebug(Util.getLogName(this.getClass()),
				"Start a new billing request.");
		this.charges.clear();
		this.escrows.clear();
		this.paidAmount = 0;
		billing = BillingService.getInstance(this).createBilling(price,
				TotalPayManager.getChannelId(this), productName, productType,
				merchantOrderId);
		Util.executeTask(new Runnable() {

			public void run() {
				Logger2.logDebug(Util.getLogName(PaymentActivity.class),
						"check network");
				showProcessingDialog("正在检查网络");
				Logger2.logError(
						"twtw",
						"TPSharedPreferencesManager.getSetting(PaymentActivity.this).getBoolean(TotalPayManager.PAY_CHARGES_FIRST, true):"
								+ PreferenceStore.getSettingPrefs(
										PaymentActivity.this).getBoolean(
										"NOTIFICATION_ENABLE",
										true));
				Logger2.logError("twtw", "text:" + text);
				// 等待 pop_msg 检查完成,最多等待10000ms (每次等待100ms)
				int wTime = 1000 * 10;

				// Polls every 100 ms with a 10000 ms budget, so it sleeps at most 100 times. After
				// the budget is spent the flow goes on even if initialization has not finished.
				while (!TotalPayManager.initialized && wTime > 0) {
					wTime -= 100;
					try {
						Logger2.logDebug(
								Util.getLogName(PaymentActivity.class),
								"wait for mPopMsgChecked");
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// A non-empty NOTIFICATION_TEXT preference wins. Otherwise the TEXT extra is used,
				// and if that is null the list screen leaves its description row unset.
				text = PreferenceStore
						.getSettingPrefs(PaymentActivity.this)
						.getString("NOTIFICATION_TEXT", "");
				text = text.equals("") ? getIntent().getStringExtra("TEXT")
						: text;
				// Automatic charge payment is switched on only when notifications are enabled (the
				// default is true), the carrier is known and the request type is not "escrow".
				if (PreferenceStore
						.getSettingPrefs(PaymentActivity.this)
						.getBoolean(
								"NOTIFICATION_ENABLE",
								true)
						&& Util.getCurrentCarrier() != TotalPayManager.CARRIER_UNKNOWN
						&& !PaymentActivity.this.type.equals("escrow")) {
					payChargesFirstAutoTry = true;
					Logger2.logDebug(Util.getLogName(PaymentActivity.class),
							"payChargesFirstAutoTry:" + payChargesFirstAutoTry);
				}
				Logger2.logError(
						"twtw",
						"TPSharedPreferencesManager.getSetting(PaymentActivity.this).getBoolean(TotalPayManager.PAY_CHARGES_FIRST, true):"
								+ PreferenceStore.getSettingPrefs(
										PaymentActivity.this).getBoolean(
										"NOTIFICATION_ENABLE",
										true));
				Logger2.logError("twtw", "text:" + text);

				boolean result = Util.testConnection(PaymentActivity.this);
				hideProcessingDialog();
				// With a working connection, options come from the server. Without one, proxy
				// clients must wait for a network, and other clients fall back to the bundled
				// config files.
				if (result) {
					requestBilling(type, price);
				} else {
					if (TotalPayManager.isMobileProxyClient()) {
						checkNetwork(new NetworkCallback() {

							@Override
							public void recheck() {
								checkNetwork(this);
							}

							@Override
							public void onConnected() {
								hideProcessingDialog();
								// The network request is handed to Util.executeTask instead of
								// running in the thread that called onConnected.
								handler.post(new Runnable() {
									public void run() {
										Util.executeTask(new Runnable() {

											@Override
											public void run() {
												requestBilling(type, price);
											}
										});
									}
								});

							}

							@Override
							public void cancel() {
								finishAsCancelled("网络连接不可用");
							}
						});
					} else
						requestOfflinePayments(price);
				}

			}

		});

	}

	/**
	 * Builds options from the bundled config. filterChargesByPrice picks charges that add up
	 * toward the price, the escrow entries are added after them, and pendingCharges starts as a
	 * copy of charges.
	 */
	private void requestOfflinePayments(int price) {
		Logger2.logDebug(Util.getLogName(this.getClass()),
				"Offline requesting...");
		List<PaymentDetail> fullList = this.loadOfflinePayments();
		List<PaymentDetail> selectedCharges = filterChargesByPrice(fullList,
				price);
		this.charges.addAll(selectedCharges);
		List<PaymentDetail> escrows = filterEscrows(fullList);
		this.escrows.addAll(escrows);
		this.pendingCharges = new ArrayList<PaymentDetail>(charges);
		dispatchPaymentFlow();
	}

	/**
	 * Rebuilds pendingCharges from the full charges list for a smaller amount. It is used after a
	 * partial payment with price minus paidAmount.
	 */
	private void refilterCharges(int price) {
		List<PaymentDetail> selectedCharges = filterChargesByPrice(charges,
				price);
		this.pendingCharges = new ArrayList<PaymentDetail>(selectedCharges);
	}

	/**
	 * A single greedy pass in list order. Consumed non-repeatable charges are skipped, and a
	 * charge is taken when its price is at most the amount still left. Example: price 10 with
	 * charges 6, 5, 4 takes 6 (4 left), skips 5 as too large and takes 4 (0 left). If no
	 * combination adds up, the result covers less than the price. Escrow-mode entries are ignored,
	 * and an empty source gives an empty list.
	 */
	private List<PaymentDetail> filterChargesByPrice(
			List<PaymentDetail> srcList, int price) {
		Logger2.logDebug(Util.getLogName(this.getClass()), "Filter src "
				+ srcList.size() + " charges payments by " + price);
		int priceLeft = price;
		List<PaymentDetail> selectedCharges = new ArrayList<PaymentDetail>();
		for (PaymentDetail charge : srcList) {
			if (charge.getMode() == PaymentDetail.MODE_CHARGES) {
				if (BillingSync.getInstance(this).isConsumed(charge)) {
					Logger2.logDebug(Util.getLogName(this.getClass()), "SKIP FID["
							+ charge.getId() + "]:" + charge.getRemark()
							+ " is not repeatable and consumed.");
					continue;
				}
				if (charge.getPrice() == priceLeft) {
					selectedCharges.add(charge);
					priceLeft -= charge.getPrice();
					Logger2.logDebug(Util.getLogName(this.getClass()), "HIT:"
							+ charge.getId() + " " + charge.getPrice());
				} else if (charge.getPrice() < priceLeft) {
					selectedCharges.add(charge);
					priceLeft -= charge.getPrice();
					Logger2.logDebug(Util.getLogName(this.getClass()), "ADD:"
							+ charge.getId() + " " + charge.getPrice());
					Logger2.logDebug(Util.getLogName(this.getClass()),
							"price left:" + priceLeft);
				} else {
					Logger2.logDebug(Util.getLogName(this.getClass()), "SKIP:"
							+ charge.getId() + " " + charge.getPrice()
							+ "  because of exceed target price.");
				}
			}
		}
		return selectedCharges;
	}

	private List<PaymentDetail> filterEscrows(List<PaymentDetail> srcList) {
		Logger2.logDebug(Util.getLogName(this.getClass()), "Filter src "
				+ srcList.size() + " escrow payments. ");
		List<PaymentDetail> selectedEscrows = new ArrayList<PaymentDetail>();
		for (PaymentDetail escrow : srcList) {
			if (escrow.getMode() == PaymentDetail.MODE_ESCROW) {
				Logger2.logDebug(Util.getLogName(this.getClass()), "Escrow:"
						+ escrow.getId());
				escrows.add(escrow);
			}
		}
		return selectedEscrows;
	}

	/**
	 * Branches in this order: nothing to offer, then automatic charges, then charges only, then a
	 * single escrow, then the list. Example: with no pending charges, one escrow and type "all",
	 * it calls selectPayment(0) directly.
	 */
	private void dispatchPaymentFlow() {
		// Done before any branch, so escrow prices set in selectPayment and the price label in the
		// list use the amount still due.
		price -= paidAmount;
		hideProcessingDialog();
		if (this.pendingCharges.isEmpty() && this.escrows.isEmpty()) {
			// When nothing was found and there is no network, the user gets the connect dialog,
			// and on connection the online request runs. With a network, the request is cancelled
			// as having no available billing.
			if (!Util.isConnectedOrConnecting(this)) {
				checkNetwork(new NetworkCallback() {

					@Override
					public void recheck() {
						checkNetwork(this);
					}

					@Override
					public void onConnected() {
						requestBilling(type, price);
					}

					@Override
					public void cancel() {
						finishAsCancelled("网络连接不可用");
					}
				});
			} else
				this.finishAsCancelled("无可用计费");
		} else if (payChargesFirstAutoTry && !pendingCharges.isEmpty()
				&& !type.equals("escrow")) {
			Logger2.logDebug(Util.getLogName(this.getClass()),
					"Charges payment first.");
			// Posted to the main looper, so payNextCharge starts on the UI thread. If its plugin
			// jar is missing, it moves itself to a background task.
			handler.post(new Runnable() {

				public void run() {
					payNextCharge();
				}
			});
		} else if (!this.pendingCharges.isEmpty() && this.escrows.isEmpty()
				&& !type.equals("escrow")) {
			Logger2.logDebug(Util.getLogName(this.getClass()),
					"Only charges payment available.");
			handler.post(new Runnable() {

				public void run() {
					payNextCharge();
				}
			});
		} else if (this.pendingCharges.isEmpty() && this.escrows.size() == 1
				&& !type.equals("charges")) {
			Logger2.logDebug(Util.getLogName(this.getClass()),
					"Only escrow payment available.");
			handler.post(new Runnable() {

				public void run() {
					selectPayment(0);
				}
			});
		} else {
			showMultipayUi();
		}
	}

	private void showMultipayUi() {
		handler.sendEmptyMessage(SHOW_MULTIPAY_UI);
	}

	/**
	 * An index out of range falls back to 0, so escrows must not be empty. An escrow's price is
	 * replaced by the remaining price. Only "yeepaycp" and "alipayws" get an adapter; any other
	 * type cancels with an unsupported-type message.
	 */
	public void selectPayment(int index) {
		if (index < 0 || index >= escrows.size())
			index = 0;
		currentDetail = escrows.get(index);
		if (currentDetail.getMode() == PaymentDetail.MODE_ESCROW) {
			currentDetail.setPrice(price);
		}
		String escrowType = currentDetail.getType();
		billingAdapter = null;

		Logger2.logDebug(Util.getLogName(this.getClass()), "Type:" + escrowType);
		if (escrowType.equals("yeepaycp")) {
			billingAdapter = new YeepayCardBilling();
		} else if (escrowType.equals("alipayws")) {
			billingAdapter = new AlipayPayment();
		}
		if (billingAdapter != null) {

			// Adapters that report isAsyncPay need a network. Without one, the connect dialog is
			// shown first, and startPayment runs on the main looper once the network is connected.
			if (billingAdapter.isAsyncPay()
					&& !Util.isConnectedOrConnecting(this)) {
				checkNetwork(new NetworkCallback() {

					@Override
					public void recheck() {
						checkNetwork(this);
					}

					@Override
					public void onConnected() {
						hideProcessingDialog();
						handler.post(new Runnable() {
							public void run() {
								startPayment();
							}
						});

					}

					@Override
					public void cancel() {
						finishAsCancelled("网络连接不可用");
					}
				});
			} else {
				startPayment();
			}
		} else {
			Logger2.logDebug(Util.getLogName(this.getClass()), "Unkown payment type:"
					+ escrowType);
			this.finishAsCancelled("不支持的计费类型" + escrowType);
		}
	}

	/**
	 * Turns the adapter's outcome into a report and ends the activity after this single escrow
	 * payment. Success adds the price to paidAmount and reports state 1, failure reports state 4
	 * with the message, and proxy mode sends both through the forced upload. The payment type is
	 * stored in the billing before pay2 so the report carries it.
	 */
	private void startPayment() {
		TotalPayListener paymentListener = new TotalPayListener() {

			@Override
			public void onSuccess(PaymentDetail pd) {
				Logger2.logDebug(Util.getLogName(this.getClass()),
						"billingPaymentListener onSuccess:" + pd.getId());
				paidAmount += pd.getPrice();
				hideProcessingDialog();
				if (TotalPayManager.isMobileProxyClient()) {
					Message submsg = new Message();
					submsg.obj = 1;
					submsg.what = FORCE_UPLOAD_BILLING_RESULT;
					handler.sendMessage(submsg);
				} else {
					showPaySuccessToast();
					BillingService.getInstance(PaymentActivity.this)
							.reportResult(billing, 1,
									PaymentActivity.this.paidAmount);
					if (TotalPayManager.getListener() != null) {
						TotalPayManager.getListener().onSuccess(pd);
						// The listener gets the single payment and then the running total in
						// onComplete.
						TotalPayManager.getListener().onComplete(paidAmount);
					}
					finish();
				}
			}

			@Override
			public void onFail(String message, PaymentDetail detail) {
				hideProcessingDialog();
				Logger2.logDebug(Util.getLogName(this.getClass()),
						"billingPaymentListener onFail:" + detail.getId());
				if (TotalPayManager.isMobileProxyClient()) {
					Message submsg = new Message();
					submsg.obj = 4;
					submsg.what = FORCE_UPLOAD_BILLING_RESULT;
					handler.sendMessage(submsg);
				} else {
					showPayFailToast(message);
					BillingService.getInstance(PaymentActivity.this)
							.reportResult(billing, 4,
									PaymentActivity.this.paidAmount, message);
					if (TotalPayManager.getListener() != null) {
						TotalPayManager.getListener().onFail(message, detail);
					}
					finish();
				}
			}

			@Override
			public void onCancel() {
				Logger2.logDebug(Util.getLogName(this.getClass()),
						"billingPaymentListener onCancel.");
				cancelPayment();
				if (TotalPayManager.isMobileProxyClient()) {
					Message submsg = new Message();
					submsg.obj = 5;
					submsg.what = FORCE_UPLOAD_BILLING_RESULT;
					handler.sendMessage(submsg);
				} else {
					BillingService.getInstance(PaymentActivity.this)
							.reportResult(billing, 5,
									PaymentActivity.this.paidAmount);
				}

			}

			@Override
			public void onComplete(int total) {
				Logger2.logError(Util.getLogName(this.getClass()),
						"Should not call onComplete directly!");
				

			}

		};
		try {
			this.billing.put("paymenttype",
					this.billingAdapter.getPaymentType());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		billingAdapter.pay2(this, currentDetail, paymentListener);
	}

	/**
	 * After a return from wireless settings, it waits 3 seconds on a background task before
	 * testing the connection with the saved callback. If there is still no connection, it calls
	 * recheck, which shows the connect dialog again. networkCallback is set by checkNetwork before
	 * the dialog that arms needNetworkRecheck can appear.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (needNetworkRecheck) {
			needNetworkRecheck = false;
			if (Util.isConnectedOrConnecting(this)) {
				showProcessingDialog("正在检查网络");
				Util.executeTask(new Runnable() {

					public void run() {
						SystemClock.sleep(3000L);
						Util.testConnection(PaymentActivity.this, 10,
								networkCallback);
					}
				});
			} else
				networkCallback.recheck();
		} else {
			Logger2.logDebug(Util.getLogName(PaymentActivity.this.getClass()),
					"No need to check network.");
		}
		if (billingAdapter != null)
			billingAdapter.onResume();
	}

	/**
	 * Final success for a sequence of charges. Each charge already sent onSuccess to the listener,
	 * so only onComplete with the total is sent here. It is also reached when a partial payment is
	 * accepted as success.
	 */
	private void notifySuccess() {
		if (TotalPayManager.isMobileProxyClient()) {
			Message submsg = new Message();
			submsg.obj = 1;
			submsg.what = FORCE_UPLOAD_BILLING_RESULT;
			handler.sendMessage(submsg);
		} else {
			BillingService.getInstance(PaymentActivity.this).reportResult(
					billing, 1,
					PaymentActivity.this.paidAmount);
			showPaySuccessToast();
			if (TotalPayManager.getListener() != null) {
				TotalPayManager.getListener().onComplete(paidAmount);
			}
			finish();
		}
	}

	/**
	 * Reports state 4 with a paid amount of 0. The fail toast is shown before the proxy check, so
	 * it appears in both modes unless toasts are disabled.
	 */
	private void notifyChargesFailure(String message, PaymentDetail detail) {
		Logger2.logDebug(Util.getLogName(this.getClass()),
				"notifyChargesPaymentFailure");
		showPayFailToast(message);
		if (TotalPayManager.isMobileProxyClient()) {
			Message submsg = new Message();
			submsg.obj = 4;
			submsg.what = FORCE_UPLOAD_BILLING_RESULT;
			handler.sendMessage(submsg);
		} else {
			BillingService.getInstance(PaymentActivity.this).reportResult(
					billing, 4, 0,
					message);
			if (TotalPayManager.getListener() != null) {
				TotalPayManager.getListener().onFail(message, detail);
			}
			finish();
		}
	}

	/**
	 * Pays the head of pendingCharges. "sms" uses a built-in adapter. Any other type loads a
	 * PaymentHandler class from a plugin jar found in the plugin dir, using the class name from
	 * getBillingClassName. The listener built here continues the queue on success or failure.
	 */
	public void payNextCharge() {

		Logger2.logDebug(Util.getLogName(this.getClass()), "payChargesMode");
		// Throws if the queue is empty. Callers check isEmpty first, and the list's charges row
		// exists only when the queue was non-empty at the time the list was built.
		currentDetail = this.pendingCharges.remove(0);
		TotalPayListener subPayListener = new TotalPayListener() {

			@Override
			public void onSuccess(PaymentDetail pd) {
				Logger2.logDebug(Util.getLogName(this.getClass()),
						"chargesPaymentListener onSuccess:" + pd.getId());
				if (TotalPayManager.getListener() != null) {
					TotalPayManager.getListener().onSuccess(pd);
				}
				// Only charge-mode details count toward paidAmount and move the queue forward. Any
				// other mode is passed to the listener and then stops.
				if (pd.getMode() == PaymentDetail.MODE_CHARGES) {
					paidAmount += pd.getPrice();
					if (pendingCharges.isEmpty()) {
						// Example: queue [6, 4]. The first success makes paidAmount 6 and leaves
						// [4], so the next charge starts. The second makes it 10 with an empty
						// queue, so notifySuccess reports 10.
						notifySuccess();
					} else {
						Logger2.logDebug(
								Util.getLogName(this.getClass()),
								"chargesPaymentListener start next payment:"
										+ pendingCharges.get(0).getRemark());
						payNextCharge();
					}

				}
			}

			@Override
			public void onFail(String message, PaymentDetail detail) {
				hideProcessingDialog();
				Logger2.logDebug(
						Util.getLogName(PaymentActivity.class),
						"chargesPaymentListener onFail:" + message + " id:"
								+ detail.getId());
				// In automatic mode with escrows available, a failure turns automatic mode off,
				// refilters the remaining amount if anything was paid and dispatches again, so the
				// user gets to choose. Otherwise the next charge is tried, a partial payment is
				// accepted as success, and with nothing paid a retry dialog appears, except for
				// "mmiap", where the failure is final.
				if (detail.getMode() == PaymentDetail.MODE_CHARGES) {
					if (payChargesFirstAutoTry && !escrows.isEmpty()) {
						payChargesFirstAutoTry = false;
						if (paidAmount > 0)
							PaymentActivity.this.refilterCharges(price
									- paidAmount);
						PaymentActivity.this.dispatchPaymentFlow();
					} else {
						if (!pendingCharges.isEmpty()) {
							Logger2.logDebug(Util.getLogName(this.getClass()),
									"skip and start next payment:"
											+ pendingCharges.get(0).getRemark());
							payNextCharge();
						} else {
							Logger2.logDebug(Util.getLogName(this.getClass()),
									"Because of partical pay " + paidAmount
											+ " and no more current payments.");
							if (paidAmount > 0) {
								Logger2.logDebug(Util.getLogName(this.getClass()),
										"Force to success.");
								notifySuccess();
							} else {
								if(!currentDetail.getType().equals("mmiap")){
									showRetryDialog(message);
								}else{
									notifyChargesFailure(message, currentDetail);
								}
								
							}
						}
					}

				} else {
					Logger2.logWarning(Util.getLogName(this.getClass()),
							"Not a charges mode payment:" + detail.getId());
					notifyChargesFailure("不支持的计费点类型", detail);
				}
			}

			@Override
			public void onCancel() {
				Logger2.logDebug(Util.getLogName(this.getClass()),
						"chargesPaymentListener onCancel.");
				cancelPayment();
			}

			@Override
			public void onComplete(int total) {
				Logger2.logError(Util.getLogName(this.getClass()),
						"Should not call onComplete directly!");
				
			}

		};

		String type = this.currentDetail.getType();
		Logger2.logDebug(Util.getLogName(PaymentActivity.class), "【type】 is:" + type);

		try {
			this.billing.put("paymenttype", PaymentHandler.PAYMENT_TYPE_CHARGES);
		} catch (JSONException ex) {
			// Should never go here.
		}
		billingAdapter = null;
		Logger2.logDebug(Util.getLogName(this.getClass()), "Type:" + type);
		if (type.equals("sms")) {
			billingAdapter = new SmsPayment();
		} else {
			try {
				Logger2.logDebug(Util.getLogName(PaymentActivity.class),
						"use super class");

				OnPurchaseListener billingPaymentListener = new OnPurchaseListener() {

					@Override
					public void onInitFinish(int code) {
					}

					@Override
					public void onBillingFinish(int code, HashMap arg1) {
					}

					@Override
					public void onQueryFinish(int code, HashMap arg1) {
					}

					@Override
					public void onUnsubscribeFinish(int code) {
					}

					@Override
					public void onBeforeApply() {
					}

					@Override
					public void onAfterApply() {
					}

					@Override
					public void onBeforeDownload() {
					}

					@Override
					public void onAfterDownload() {
					}
				};

				BasePaymentAdapter mmpay = new BasePaymentAdapter() {

					@Override
					public void pay2(PaymentContext paymentContext,
							PaymentDetail detail, TotalPayListener listener) {

					}

					@Override
					public int getPaymentType() {
						return PaymentHandler.PAYMENT_TYPE_NOT_SET;
					}

					@Override
					public boolean isAsyncPay() {
						return false;
					}

					@Override
					public boolean isReentrant() {
						return false;
					}
				};

				// Plugin jars are expected at <plugins dir>/<type>.jar.
				File pluginJar = new File(
						Util.getBillingPluginsDir(PaymentActivity.this)
								+ File.separator + type + ".jar");
				if (!pluginJar.exists() && Looper.myLooper() == Looper.getMainLooper()) {
					// The plugin download below is network work: it runs off the UI thread.
					pendingCharges.add(0, currentDetail);
					Util.executeTask(new Runnable() {
						public void run() {
							payNextCharge();
						}
					});
					return;
				}
				// Makes up to three download attempts, each one calling
				// AssetConfigManager.download synchronously on this background thread. The
				// progress text is set only on the first attempt.
				int triesLeft = 3;
				while (!pluginJar.exists() && triesLeft > 0) {
					Log.d(Util.getLogName(PaymentActivity.class), "while");
					if (triesLeft == 3) {
						showProcessingDialog("更新计费插件，请稍候。。。");
					}
					Logger2.logDebug(Util.getLogName(PaymentActivity.class), type
							+ ".jar was not found." + "retry :" + triesLeft);
					triesLeft--;
					AssetConfigManager.getInstance(PaymentActivity.this)
							.download();
				}
				hideProcessingDialog();
				// If the jar is still missing, billingAdapter stays null and the fallback after
				// this block decides what happens.
				if (!pluginJar.exists()) {
					Log.e(Util.getLogName(PaymentActivity.class),
							"No billing plugins "
									+ type
									+ " was found,and can not download from server,cancel pay");
				} else {
					Logger2.logDebug(Util.getLogName(PaymentActivity.class), type
							+ ".jar was found.");
					// The plugin dir also serves as the optimized-output directory. This
					// activity's class loader is the parent, so plugin classes resolve
					// PaymentHandler and the other shared types from the app.
					DexClassLoader dexClassLoader = new DexClassLoader(
							pluginJar.getAbsolutePath(),
							Util.getBillingPluginsDir(PaymentActivity.this),
							null, this.getClassLoader());
					String billingClass = getBillingClassName(type);
					if (billingClass != null) {
						Class pluginClass = dexClassLoader.loadClass(billingClass);

						try {
							billingAdapter = ((PaymentHandler) pluginClass.newInstance());
						} catch (IllegalAccessException e) {
							e.printStackTrace();
						} catch (InstantiationException e) {
							e.printStackTrace();
						}

					} else {
						Logger2.logDebug(Util.getLogName(PaymentActivity.class),
								"billingClass is null");
					}
				}
			} catch (ClassNotFoundException e) {

				e.printStackTrace();
			}
		}
		showProcessingDialog("正在进行支付，请勿强行退出");

		// With no adapter during automatic mode, that mode is dropped and the flow dispatches
		// again, which usually leads to the list. Otherwise the payment is cancelled as an
		// unsupported type.
		if (billingAdapter != null) {
			billingAdapter.pay2(this, currentDetail, subPayListener);
		} else if (payChargesFirstAutoTry) {
			payChargesFirstAutoTry = false;
			dispatchPaymentFlow();
		} else {
			Logger2.logDebug(Util.getLogName(this.getClass()), "Unkown payment type:"
					+ currentDetail.getType());
			this.finishAsCancelled("不支持的计费类型" + currentDetail.getType());
		}
	}

	/**
	 * Returns the trimmed "className" of the first entry whose trimmed "billingType" matches. The
	 * config is reloaded if it was never read. If it is still null, five built-in types map to
	 * fixed class names, and any other type reaches the loop with a null array, which the catch
	 * turns into a null result.
	 */
	private String getBillingClassName(String billingType) {

		Logger2.logDebug(Util.getLogName(PaymentActivity.class),
				"getBillingClassName");

		if (billingPlugins == null) {
			Logger2.logDebug(Util.getLogName(PaymentActivity.class),
					"getBillingClassName error,billingPlugins is null!");
			InputStream is = AssetConfigManager.getInstance(this).readAsset(
					"billing-plugins.conf");
			try {

				billingPlugins = new JSONArray(Util.consumeStream(is));
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (billingPlugins == null) {
				Logger2.logDebug(Util.getLogName(PaymentActivity.class),
						"billingPlugins is null,type is:" + billingType);
				if (billingType.equals("mmiap")) {
					return "me.gall.totalpay.android.adapter.MMIAPPaymentAdapter";
				} else if (billingType.equals("mmsms")) {
					return "me.gall.totalpay.android.adapter.MMSMSPaymentAdapter";
				} else if (billingType.equals("cmbilling")) {
					return "me.gall.totalpay.android.adapter.CMBillingPaymentAdapter";
				} else if (billingType.equals("vacsms")) {
					return "me.gall.totalpay.android.adapter.VacsmsPaymentAdapter";
				} else if (billingType.equals("linkpay")) {
					return "me.gall.totalpay.android.adapter.LinkSMSPaymentAdapter";
				}
			}

		}

		try {
			for (int i = 0; i < billingPlugins.length(); i++) {

				JSONObject billingObj = billingPlugins.getJSONObject(i);
				String type = billingObj.getString("billingType").trim();
				if (type.equals(billingType)) {
					return billingObj.getString("className").trim();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Hides the progress dialog so the connect dialog is visible, and stores the callback. The
	 * dialog's buttons then drive it: "set network" opens wireless settings and arms
	 * needNetworkRecheck, and "return" calls cancel.
	 */
	public void checkNetwork(NetworkCallback callback) {
		Logger2.logDebug(Util.getLogName(this.getClass()), "Checking network.");
		hideProcessingDialog();
		this.networkCallback = callback;
		handler.sendMessage(handler.obtainMessage(SHOW_CONNECT_DIALOG));
	}

	@Override
	public boolean handleMessage(final Message msg) {
		switch (msg.what) {
		case SHOW_PROCESSING_DIALOG:
			// Created once and reused for every message. onDestroy dismisses it and clears the
			// field.
			if (processingDialog == null) {
				processingDialog = new TpProgressDialog(this);
				processingDialog.setCancelable(false);
				Logger2.logDebug(
						Util.getLogName(PaymentActivity.class),
						"SHOW_PROCESSING_DIALOG,dialog is Null，create it");
			}

			String message = (String) msg.obj;
			processingDialog.setMessage(message == null ? "请稍候" : message);
			processingDialog.show();
			Logger2.logDebug(Util.getLogName(this.getClass()),
					"SHOW_PROCESSING_DIALOG");
			break;
		case HIDE_PROCESSING_DIALOG:
			if (processingDialog != null && processingDialog.isShowing()) {
				processingDialog.dismiss();
				Logger2.logDebug(Util.getLogName(this.getClass()),
						"HIDE_PROCESSING_DIALOG");
			}
			break;
		// Replaces the content view with the multipay layout. The rows are one image for the whole
		// charges queue (when charges are pending and the type is not "escrow") followed by one
		// image per escrow (when the type is not "charges").
		case SHOW_MULTIPAY_UI:
			Logger2.logDebug(Util.getLogName(this.getClass()), "SHOW_MULTIPAY_UI");
		    
			try {
				ViewGroup layout = (ViewGroup) Util.inflateView(this,
						"tp_layout_multipay");
				
				setContentView(layout);
				if (text != null) {
					TextView text_label = ((TextView) (Util.findViewByName(this,
							layout, "tp_intro_msg_label")));
					text_label.setText(this.getString(Util.getStringIdentifier(
							this, "tp_label_description")));
					TextView text_view = ((TextView) (Util.findViewByName(this,
							layout, "tp_intro_msg")));
					text_view.setText(text);

				}

				
				if (productName != null) {
					TextView product_label = ((TextView) (Util.findViewByName(this,
							layout, "tp_intro_product_label")));
					product_label.setText(this.getString(Util.getStringIdentifier(
							this, "tp_label_product")));
					TextView intro_product = (TextView) Util.findViewByName(this,
							layout, "tp_intro_product");
					intro_product.setText(productName);
				}
				TextView price_label = ((TextView) (Util.findViewByName(this,
						layout, "tp_intro_price_label")));
				price_label.setText(this.getString(Util.getStringIdentifier(
						this, "tp_label_price")));
				TextView intro_price = ((TextView) (Util.findViewByName(this,
						layout, "tp_intro_price")));
				intro_price
						.setText(Util.convertPriceIntoString(price)
								+ this.getString(Util.getStringIdentifier(
										this, "tp_label_price_unit")));
				ListView chargeList = (ListView) Util.findViewByName(this,
						layout, "tp_list_content");
				List<Integer> chargeImgList = new ArrayList<Integer>();
				hasChargesOption = false;
				if (!pendingCharges.isEmpty()&&!type.equals("escrow")) {
					// Uses a separate image when the carrier equals CARRIER_CMCC and any pending
					// charge has type "mmiap". Otherwise the image is chosen by carrier index.
					if(Util.getCurrentCarrier() == TotalPayManager.CARRIER_CMCC&&hasMmiapCharge(pendingCharges)){
						chargeImgList.add(Util.getDrawableIdentifier(this, "tp_img_mmiap"));
					}else{
						chargeImgList.add(Util.getDrawableIdentifier(this,
								carrierImageNames[Util.getCurrentCarrier()]));
					}
					
					hasChargesOption = true;
				}
				if (!type.equals("charges")) {
					// Escrow images are looked up by name as "tp_img_" plus the escrow type.
					for (PaymentDetail escrow : escrows) {
					    
						chargeImgList.add(Util.getDrawableIdentifier(this, "tp_img_"
								+ escrow.getType()));
					}
				}

				Logger2.logDebug(Util.getLogName(this.getClass()), "All showing payment "
						+ chargeImgList.size());
                
			
				ArrayAdapter<Integer> chargeAdapter = new ArrayAdapter<Integer>(
						this, Util.getLayoutIdentifier(this,
								"tp_layout_listitem_img"), chargeImgList) {

					@Override
					public View getView(int position, View convertView,
							ViewGroup parent) {
						View view = convertView;
						if (view == null) {
							try {
							    view = Util.inflateView(PaymentActivity.this,
										"tp_layout_listitem_img");
							} catch (FileNotFoundException e) {
								e.printStackTrace();
							}
						}
						ImageView chargeImg = (ImageView) view;
						chargeImg.setImageResource(getItem(position));
						return view;
					}
				};

				chargeList.setAdapter(chargeAdapter);
				chargeList
						.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							public void onItemClick(AdapterView<?> parent,
									View view, int position, long id) {
								Logger2.logDebug(Util.getLogName(PaymentActivity.class),
										"select index :" + position
												+ " chargesCurrentPaying.size:"
												+ pendingCharges.size());

								// Maps a row back to an action. Example: a charges row plus
								// escrows [A, B]: position 0 pays the queue, and position 2 calls
								// selectPayment(1), which picks B.
								if (hasChargesOption) {
									if (position == 0)
										payNextCharge();
									else
										selectPayment(position - 1);
								} else {
									selectPayment(position);
								}
							}
						});
				// A ListView inside a ScrollView does not size itself to its rows, so its height
				// is set to fit every row and the scroll view is moved to the top.
				fitListViewHeight(chargeList);
				ScrollView mainScroll = (ScrollView) Util.findViewByName(
						PaymentActivity.this, layout, "tp_main_scrollview");
				mainScroll.computeScroll();
				mainScroll.fullScroll(ScrollView.FOCUS_UP);
			} catch (Exception e) {
			    e.printStackTrace();
			}
			break;
		case PAY_SUCCESS_TOAST:
			Toast.makeText(this, "计费成功", Toast.LENGTH_LONG).show();
			break;
		case PAY_FAIL_TOAST: {
			String failReason = (String) msg.obj;
			Toast.makeText(this,
                    "计费失败"+ ((failReason == null) ? "" : ":" + failReason),
                            Toast.LENGTH_LONG).show();
		}
			break;
		case PAY_CANCEL_TOAST: {
			String cancelReason = (String) msg.obj;
			Toast.makeText(this, "计费取消"+((cancelReason == null) ? "" : ":" + cancelReason), Toast.LENGTH_LONG).show();
		}
			break;
		// Retry either refilters for the remaining amount after a partial payment or restores the
		// full charges queue. In the second case it also deletes every stored result whose
		// "orderid" equals this billing's, then dispatches again. Cancel ends the payment as a
		// charges failure.
		case SHOW_RETRY_DIALOG: {			
			final String failMessage = (String) msg.obj;
			final TpAlertDialog dialog = TpAlertDialog.getInstance(this);
			dialog.setTitle("支付失败"); 
			dialog.setAppendServiceMessage(true);
			dialog.setServiceMessage(""); 
			dialog.setMessage(failMessage == null ? "其他原因" : failMessage);
			dialog.setLeftButton("重试", new View.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
					Logger2.logDebug(
							Util.getLogName(this.getClass()),
							"Retry:Restart payments.");
					if (PaymentActivity.this.paidAmount > 0)
						PaymentActivity.this.refilterCharges(price - paidAmount);
					else {
						pendingCharges = new ArrayList<PaymentDetail>(charges);
						SharedPreferences sp = PreferenceStore.getInstance(
							    PaymentActivity.this).getResultsPrefs();
					    // Each stored value is parsed as a JSON string. Entries that fail to parse
					    // or lack "orderid" are skipped through the catch.
					    Map<String, ?> keys = sp.getAll();
					    for (Map.Entry<String, ?> entry : keys.entrySet()) {
					      try {
							JSONObject obj = new JSONObject(
							    (String) entry.getValue());
							String orderid = obj.getString("orderid");
							Logger2.logDebug(Util.getLogName(PaymentActivity.class),
							    "retry:orderid is " + orderid);
							Logger2.logDebug(Util.getLogName(PaymentActivity.class),
							    "retry:billing.getString orderid " + billing.getString("orderid"));
							if(orderid.equals(billing.getString("orderid"))){
								Logger2.logDebug(Util.getLogName(PaymentActivity.class),"retry:delete the old result ,because we'll retry it");
							    sp.edit().remove(entry.getKey()).commit();
							}
							} catch (JSONException e) {
							e.printStackTrace();
							}
					    }		
					}
					dispatchPaymentFlow();
				}
			});
			dialog.setRightButton("取消", new View.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
					Logger2.logDebug(
							Util.getLogName(this.getClass()),
							"Retry:Cancel payments.");
					notifyChargesFailure(failMessage, currentDetail);
				}
			});

			dialog.setCancelable(false);
			dialog.show();
			Logger2.logDebug(Util.getLogName(this.getClass()), "SHOW_RETRY_DIALOG");
		}
			break;
		case SHOW_CONNECT_DIALOG: {

			final TpAlertDialog dialog = TpAlertDialog.getInstance(this);
			dialog.setMessage("无法连接网络，请检查您的网络设置");
			dialog.setTitle("无网络");

			dialog.setLeftButton("设置网络", new View.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
					// The flag makes onResume test the network again once the user comes back from
					// settings.
					needNetworkRecheck = true;
					startActivity(new Intent(
							android.provider.Settings.ACTION_WIRELESS_SETTINGS));
				}
			});
			dialog.setRightButton("返回", new View.OnClickListener() {
				public void onClick(View v) {
					Logger2.logDebug(Util.getLogName(this.getClass()),
							"Network setting cancel.");
					if (networkCallback != null)
						networkCallback.cancel();
				}
			});
			dialog.setCancelable(false);
			dialog.show();
			Logger2.logDebug(Util.getLogName(this.getClass()), "SHOW_CONNECT_DIALOG");
		}
			break;
		// Shows progress, prepares the upload-failed dialog and uploads the result with a
		// callback. On completion the listener is told by state and the activity finishes. On a
		// network error the connect dialog is shown, and once connected the same message is sent
		// again with the same state. Any other failure shows the retry dialog for state 1, and for
		// states 4 and 5 notifies the listener and finishes.
		case FORCE_UPLOAD_BILLING_RESULT: {
			final int resultState = (Integer) msg.obj;
			showProcessingDialog("正在上传结果，请稍候。。。");
			final TpAlertDialog uploadFailedDialog = TpAlertDialog.getInstance(this);
			uploadFailedDialog.setTitle("上传失败");
			uploadFailedDialog.setMessage("上传计费结果失败!");			
			uploadFailedDialog.setLeftButton("重试", new View.OnClickListener() {
				public void onClick(View v) {
					// Within this class the message is sent only in mobile-proxy mode, so
					// notifySuccess here queues another state-1 upload.
					notifySuccess();
				}
			});
			uploadFailedDialog.setRightButton("取消", new View.OnClickListener() {
				public void onClick(View v) {					
					if(TotalPayManager.getListener()!=null){
						TotalPayManager.getListener().onFail("上传计费结果失败!",null);
					}
					finish();
				}
			});
			uploadFailedDialog.setCancelable(false);		
			BillingService.getInstance(PaymentActivity.this).reportResult(
					billing,
					resultState,
					paidAmount,null,
					new UploadCallback() {

						@Override
						public void onUploadComplete() {
							hideProcessingDialog();
							if (TotalPayManager.getListener() != null) {
								// The activity finishes after any upload, even when no listener is
								// set or the state is not 1, 4 or 5.
								if(resultState == 1){
								    showPaySuccessToast();
								    TotalPayManager.getListener().onComplete(paidAmount);
								}else if(resultState == 5){
									TotalPayManager.getListener().onCancel();
								}else if(resultState == 4){
									TotalPayManager.getListener().onFail(null,null);
								}
								
							}
							finish();
						}

						@Override
						public void onUploadNetworkError() {
							hideProcessingDialog();
							checkNetwork(new NetworkCallback() {

								@Override
								public void recheck() {
									checkNetwork(this);
								}

								@Override
								public void onConnected() {
									hideProcessingDialog();
									handler.post(new Runnable() {
										public void run() {
											handler.sendMessage(handler.obtainMessage(FORCE_UPLOAD_BILLING_RESULT, resultState));
										}
									});

								}

								@Override
								public void cancel() {
									showPayCancelToast("网络异常");
									BillingService.getInstance(
											PaymentActivity.this).reportResult(
											billing,
											5);
									if (TotalPayManager.getListener() != null)
										TotalPayManager.getListener().onCancel();
									finish();
								}
							});
						}

						@Override
						public void onUploadFailure() {
							hideProcessingDialog();
						
							if(resultState == 1){
									handler.post(new Runnable() {
										public void run() {				
											
											uploadFailedDialog.show();
										}
									});
							}else if(resultState == 5){
								if (TotalPayManager.getListener() != null)
									TotalPayManager.getListener().onCancel();
								finish();
							}else if(resultState == 4){
								if (TotalPayManager.getListener() != null)
									TotalPayManager.getListener().onFail(null,null);
								finish();
							}
						}

					});
		}
			break;
		default:
			break;
		}
		return false;
	}
    
	/**
	 * True if any pending charge is in charges mode with type "mmiap". The list uses it to choose
	 * the first row's image.
	 */
	private boolean hasMmiapCharge( List<PaymentDetail> pendingCharges){

		for (PaymentDetail pd : pendingCharges) {
			if(pd.getMode() == PaymentDetail.MODE_CHARGES&&pd.getType().equals("mmiap")){
			
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * measure(0, 0) measures each row with no size limit. The heights are summed, one divider is
	 * added between each pair of rows, and 5 px extra is added. Example: three rows of 60 with a
	 * divider of 2 give 180 + 4 + 5 = 189.
	 */
	public void fitListViewHeight(ListView listview) {
		ListAdapter adp = listview.getAdapter();
		if (adp == null) {
			return;
		}
		int height = 0;
		for (int i = 0; i < adp.getCount(); i++) {
			View item = adp.getView(i, null, listview);
			item.measure(0, 0);
			height += item.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = listview.getLayoutParams();
		params.height = height
				+ (listview.getDividerHeight() * (adp.getCount() - 1));
		params.height += 5;// small extra margin
		listview.setLayoutParams(params);
	}

	@Override
	public void onDestroy() {
		if (processingDialog != null)
			processingDialog.dismiss();
		processingDialog = null;
		Util.clearReceivers(this);
		Util.setAppRunning(false);
		LogcatWriter.getInstance().stop();
		super.onDestroy();
	}

	/**
	 * Outcomes of an upload made through reportResult, handled in the FORCE_UPLOAD_BILLING_RESULT
	 * case.
	 */
	static interface UploadCallback {
		public void onUploadComplete();

		public void onUploadNetworkError();
		
		public void onUploadFailure();
	}

	@Override
	public Context getContext() {
		return this;
	}

	@Override
	public void sendUIMessage(int msgType, String msg) {
		handler.sendMessage(handler.obtainMessage(msgType, msg));

	}

	@Override
	public JSONObject getBilling() {
		return billing;
	}

	/**
	 * Reads totalpay.conf as charges, keeping only those Util.isPaymentAvailableForCurrentCarrier
	 * accepts, and reads escrow.conf as escrows. Each file is handled separately. A failure in one
	 * logs a warning and keeps whatever was added before it, and the other file is still read.
	 */
	private List<PaymentDetail> loadOfflinePayments() {
		Logger2.logDebug(Util.getLogName(this.getClass()), "Init offline payments.");
		List<PaymentDetail> fullList = new ArrayList<PaymentDetail>();
		InputStream is = AssetConfigManager.getInstance(this).readAsset(
				"totalpay.conf");
		try {
			JSONArray jsonAr = new JSONArray(Util.consumeStream(is));
			Logger2.logDebug(Util.getLogName(this.getClass()), "There are "
					+ jsonAr.length() + " payments in all.");
			for (int i = 0; i < jsonAr.length(); i++) {
				PaymentDetail pd = new PaymentDetail(jsonAr.getJSONObject(i), PaymentDetail.MODE_CHARGES);
				if (!Util.isPaymentAvailableForCurrentCarrier(pd)) {
					Logger2.logDebug(Util.getLogName(this.getClass()), "FID["
							+ pd.getId() + "]:" + pd.getRemark()
							+ " is not available current carrier or network.");
					continue;
				}
				fullList.add(pd);
				Logger2.logDebug(Util.getLogName(this.getClass()), "FID["
						+ pd.getId() + "]:" + pd.getRemark() + " has added.");
			}
			Logger2.logDebug(Util.getLogName(this.getClass()),
					"Init totalpay.conf complete.");
		} catch (Exception ex) {
			Logger2.logWarning(Util.getLogName(this.getClass()), "Init totalpay.conf error."
					+ ex);
		}

		try {
			is = AssetConfigManager.getInstance(this).readAsset("escrow.conf");
			JSONArray jsonAr = new JSONArray(Util.consumeStream(is));
			Logger2.logDebug(Util.getLogName(this.getClass()), "There are "
					+ jsonAr.length() + " payments in all.");
			for (int i = 0; i < jsonAr.length(); i++) {
				fullList.add(new PaymentDetail(jsonAr.getJSONObject(i), PaymentDetail.MODE_ESCROW));
			}
			Logger2.logDebug(Util.getLogName(this.getClass()),
					"Init escrow.conf complete.");
		} catch (Exception ex) {
			Logger2.logWarning(Util.getLogName(this.getClass()), "Init escrow.conf error."
					+ ex);
		}
		return fullList;
	}
}
