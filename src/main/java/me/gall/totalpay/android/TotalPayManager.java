/*
 * Coordinates start-up of the payment SDK and the launch of its payment screen. init stores the
 * activity and builds a main-looper handler that shows or hides one shared progress dialog. It
 * then checks that the required resources and asset files exist and, when a network is available,
 * fetches channel info and syncs billing data. pay uses the channel id and the channel state that
 * fetchChannelInfo resolved (or the saved copy of that state), validates price and payment type,
 * and packs the request into an Intent. It then starts either the proxy activity or the normal
 * payment activity. The caller's listener is kept in a static field that getListener exposes.
 */
package me.gall.totalpay.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import me.gall.totalpay.android.dialog.TpProgressDialog;
import me.gall.totalpay.android.log.Logger2;
import me.gall.totalpay.android.log.PreferenceStore;

import org.json.JSONObject;

/**
 * Process-wide static state. init must run before pay or showProgress, because both use the stored
 * activity and handler.
 */
public final class TotalPayManager
{
	
	public static final String NOTIFICATION_TEXT = "NOTIFICATION_TEXT";
	
	/**
	 * Preference key for a boolean that fetchChannelInfo derives from the server's isPopMsg; pay
	 * forwards it to the payment activity as PAYCHARGESFIRST.
	 */
	static final String PAY_CHARGES_FIRST = "NOTIFICATION_ENABLE";

	public static final String TYPE_ALL = "all";
	public static final String TYPE_CHARGES = "charges";
	public static final String TYPE_ESCROW = "escrow";
	
	private static final int INIT = 0;
	private static final int ENABLE = 1;
	private static final int DISABLE = 2;
	private static final int NOT_CONNECTED = 3;

	public static final int CARRIER_UNKNOWN = 0;
	public static final int CARRIER_CMCC = 1;
	public static final int CARRIER_UNICOM = 2;
	public static final int CARRIER_TELECOM = 3;

	/**
	 * Starts as INIT. fetchChannelInfo sets ENABLE or DISABLE, or restores the saved value, and
	 * pay loads the saved value while the state is still INIT. It is volatile because the fetch
	 * runs in a task while pay reads it.
	 */
	private static volatile int channelState = INIT;
	private static final String TEST_MODE = "TP_TEST_MODE";
	static final String TP_BLACKLIST_DISABLE = "TP_BLACKLIST_DISABLE";

	private static final String TP_CHANNEL_ID = "TP_CHANNEL_ID";

	private static PaymentDetail paymentDetail;
	private static TotalPayListener listener;
	private static Activity activity;
	private static Handler mHandler;
	/**
	 * Read from channel.conf during init and may be overwritten by the server's isMobileProxy
	 * value; together with mobileProxyClient it decides which activity pay starts.
	 */
	private static boolean mobileProxy = false;
	/**
	 * Set only by the four-argument init and not reset by the shorter overloads. When true, init
	 * skips the billing update and pay never routes to the proxy activity.
	 */
	private static boolean mobileProxyClient = false;
	/**
	 * Reset by init and set true only after a 200 channel reply has been fully applied, so it
	 * stays false offline or after any error.
	 */
	public static boolean initialized = false;
	private static TpProgressDialog loadingDialog;
	/**
	 * Server flag, 0 when the key is absent; a value of 0 makes the fetch refresh the charges
	 * payments for the channel.
	 */
	private static int isUpdateBilling=0;

	private static final int HANDLE_SHOW_PROGRESS = 1;
	private static final int HANDLE_DISMISS_PROGRESS = 2;

	/**
	 * 禁用黑名单
	 */
	public static void disableBlacklist(Context context)
	{
		PreferenceStore.getSettingPrefs(context).edit().putBoolean(TP_BLACKLIST_DISABLE, true).commit();
	}

	/**
	 * The manifest integer wins. A value of 0, also the default when the key is absent, counts as
	 * unset and falls back to the stored preference. When neither source has a value, the method
	 * logs an error and returns null. For example, a manifest value of 1024 returns "1024" without
	 * reading preferences.
	 */
	public static String getChannelId(Context context)
	{
		String channelId = String.valueOf(Util.getManifestMetaIntValue(context, TP_CHANNEL_ID, 0));
		if (channelId == null || channelId.equals("0"))
		{ // 从本地读取
			if (PreferenceStore.getSettingPrefs(context).contains(TP_CHANNEL_ID))
			{
				channelId = PreferenceStore.getSettingPrefs(context).getString(TP_CHANNEL_ID, null);
			}
			else
			{
				Logger2.logError(Util.getLogName(TotalPayManager.class), TP_CHANNEL_ID
						+ " has not been setup yet.");
				channelId = null;
			}
		}
		return channelId;
	}

	public static void setChannelId(Context context, String channelId)
	{
		PreferenceStore.getSettingPrefs(context).edit().putString(TP_CHANNEL_ID, channelId).commit();
	}

	/**
	 * The handler and dialog reset happen first, so showProgress works after init. Then come the
	 * synchronous config, carrier and asset checks. A missing resource throws out of init before
	 * any network step runs, leaving activity and handler already set.
	 */
	public static void init(Activity activity) throws Exception
	{
		initialized = false;
		mobileProxy = false;
		TotalPayManager.activity = activity;

		// Bound to the main looper, so dialog calls run on the UI thread whichever thread posts
		// the message; the dialog is created on first show and then reused.
		mHandler = new Handler(activity.getMainLooper(), new Handler.Callback()
		{

			@Override
			public boolean handleMessage(Message msg)
			{
				switch (msg.what)
				{
					case HANDLE_SHOW_PROGRESS:
						if (TotalPayManager.loadingDialog == null)
						{
							TotalPayManager.loadingDialog = new TpProgressDialog(TotalPayManager.activity);
							TotalPayManager.loadingDialog.setCancelable(false);
						}
						// A null message object shows the default waiting text.
						TotalPayManager.loadingDialog.setMessage(msg.obj == null ? "请稍候" : (String) msg.obj);
						TotalPayManager.loadingDialog.show();
						break;
					case HANDLE_DISMISS_PROGRESS:
						if (TotalPayManager.loadingDialog != null)
						{
							TotalPayManager.loadingDialog.dismiss();
						}
						break;
					default:
						break;
				}
				return false;
			}
		});
		// Cleared so the next show builds a dialog for the newly stored activity instead of one
		// built for an earlier activity.
		loadingDialog = null;

		AssetConfigManager.getInstance(activity).load();
		Util.detectCarrier(activity);
		checkAssets(activity);
		doNothing();
		// Runs after checkAssets has confirmed that channel.conf exists; a later successful server
		// fetch can replace the flag.
		loadMobileProxyConfig();

		if (Util.isConnectedOrConnecting(activity))
		{
			Util.executeTask(new Runnable()
			{

				@Override
				public void run()
				{
					// The channel id is read inside the task. A proxy client skips the local
					// billing update and the remote sync.
					final String channelId = getChannelId(activity);
					fetchChannelInfo(activity, channelId);
					AssetConfigManager.getInstance(activity).applyChannelInfo(channelId, true);

					if (!mobileProxyClient)
					{
						BillingService.getInstance(activity).updateLocal();
						BillingSync.getInstance(activity).syncRemote(activity);
					}
				}
			});
		}
	}

	/**
	 * Does the same billing refresh as init, but without the proxy-client check, and only when a
	 * network is connected or connecting; otherwise it does nothing.
	 */
	public static void updateLocalBillingsAndResults(final Activity activity)
	{
		if (Util.isConnectedOrConnecting(activity))
		{
			Util.executeTask(new Runnable()
			{
				@Override
				public void run()
				{
					BillingService.getInstance(activity).updateLocal();
					BillingSync.getInstance(activity).syncRemote(activity);
				}
			});
		}
	}

	/**
	 * Parses channel.conf as JSON and sets mobileProxy when isMobileProxy equals 1. A read or
	 * parse failure is only printed, so mobileProxy keeps the false value that init gave it.
	 */
	private static void loadMobileProxyConfig()
	{
		Logger2.logDebug(Util.getLogName(TotalPayManager.class), "initMobileProxy");
		InputStream in = AssetConfigManager.getInstance(activity).open("channel.conf");

		try
		{
			JSONObject obj = new JSONObject(Util.consumeStream(in));
			mobileProxy = obj.getInt("isMobileProxy") == 1;
			Logger2.logDebug(Util.getLogName(TotalPayManager.class), "isMobileProxy:" + mobileProxy);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

	}

	/**
	 * Persists the channel id and test mode before the base init, so getChannelId and isTestMode
	 * see them. A manifest channel id other than 0 still takes precedence over the stored one.
	 */
	public static void init(Activity activity, String channelId, boolean testMode) throws Exception
	{

		setChannelId(activity, channelId);
		setTestMode(activity, testMode);
		init(activity);
	}


	/**
	 * Stores the proxy-client flag before delegating; the flag stays in effect for later init
	 * calls until this overload runs again.
	 */
	public static void init(Activity activity, String channelId, boolean testMode, boolean mobileProxyClient)
			throws Exception
	{
		TotalPayManager.mobileProxyClient = mobileProxyClient;
		init(activity, channelId, testMode);
	}

	/**
	 * Each asset stream is opened only to test that it exists and is closed at once; a null stream
	 * becomes FileNotFoundException. Any exception from the identifier lookups or the asset checks
	 * is logged and rethrown, so init stops.
	 */
	private static void checkAssets(Context context) throws Exception
	{
		// check resource
		try
		{
			Util.getDrawableIdentifier(context, "tp_img_top");
			Logger2.logDebug(Util.getLogName(TotalPayManager.class), "Drawable ready.");

			Util.getLayoutIdentifier(context, "tp_layout_multipay");
			Util.getLayoutIdentifier(context, "alipay_product_item");
			Util.getLayoutIdentifier(context, "alipay_title_320_480");
			Util.getLayoutIdentifier(context, "tp_yeepaycp_main");
			Logger2.logDebug(Util.getLogName(TotalPayManager.class), "Layout ready.");

			Util.getStringIdentifier(context, "tp_label_titlebar");
			Util.getStringIdentifier(context, "confirm_install");
			Logger2.logDebug(Util.getLogName(TotalPayManager.class), "String ready.");

			InputStream in = AssetConfigManager.getInstance(context).open("totalpay.conf");

			if (in == null)
			{
				throw new FileNotFoundException("totalpay.conf is not found in assets.");
			}
			else
			{
				in.close();
			}

			in = AssetConfigManager.getInstance(context).open("escrow.conf");
			if (in == null)
			{
				throw new FileNotFoundException("escrow.conf is not found in assets.");
			}
			else
			{
				in.close();
			}
			in = AssetConfigManager.getInstance(context).open("blacklist.conf");
			if (in == null)
			{
				throw new FileNotFoundException("blacklist.conf is not found in assets.");
			}
			else
			{
				in.close();
			}
			in = AssetConfigManager.getInstance(context).open("channel.conf");
			if (in == null)
			{
				throw new FileNotFoundException("channel.conf is not found in assets.");
			}
			else
			{
				in.close();
			}
			in = AssetConfigManager.getInstance(context).open("20121018133442msp.apk");
			if (in == null)
			{
				throw new FileNotFoundException("alipay plugin is not found in assets.");
			}
			else
			{
				in.close();
			}

			Logger2.logDebug(Util.getLogName(TotalPayManager.class), "Assets ready.");

		}
		catch (Exception e)
		{
			Logger2.logError(Util.getLogName(TotalPayManager.class),
					"Totalpay runtime is not valid. Some resource is missing." + e);
			throw e;
		}
	}

	public static boolean isTestMode(Context context)
	{
		// A TP_TEST_MODE key in the manifest, when present, overrides the preference written by
		// setTestMode.
		return Util.containsManifestMetaKey(context, TEST_MODE) ? Util.getManifestMetaBooleanValue(context,
				TEST_MODE, false) : PreferenceStore.getSettingPrefs(context).getBoolean(TEST_MODE, false);
	}

	private static void dismissProgress()
	{
		// If no dialog was ever created, the handler sees null and nothing is dismissed.
		mHandler.sendEmptyMessage(HANDLE_DISMISS_PROGRESS);
	}

	public static void setTestMode(Context context, boolean testMode)
	{
		PreferenceStore.getSettingPrefs(context).edit().putBoolean(TEST_MODE, testMode).commit();
	}

	private static String getNotificationText(Context context, int price)
	{
		// Returns the popMsg text saved by fetchChannelInfo, or null if none has been saved; pay
		// then falls back to the caller's message.
		return PreferenceStore.getSettingPrefs(context).getString(NOTIFICATION_TEXT, null);
	}

	/**
	 * Queries the channel endpoint in a task and maps the reply: 404 or 503 marks the channel
	 * DISABLE, and 200 marks it ENABLE and applies the JSON settings. Any other code, or any
	 * exception (including a missing JSON key), falls back to the state saved for this channel id,
	 * which is ENABLE if nothing was saved. The state is saved per channel only after 404, 503 or
	 * a fully applied 200.
	 */
	static final void fetchChannelInfo(final Context context, final String channelId)
	{

		Util.executeTask(new Runnable()
		{

			@Override
			public void run()
			{
				HttpURLConnection conn = null;
				try
				{
					URL url = new URL(BillingService.getBaseUrl(context) + "channel/" + channelId);
					Logger2.logDebug(Util.getLogName(TotalPayManager.class), "URL:" + url.toString());
					conn = (HttpURLConnection) url.openConnection();
					conn.setConnectTimeout(10000);
					conn.connect();
					int code = conn.getResponseCode();
					Logger2.logDebug(Util.getLogName(TotalPayManager.class), "ResponseCode:" + code);
					if (code == 404 || code == 503)
					{
						Logger2.logWarning(Util.getLogName(TotalPayManager.class), "channelId:" + channelId
								+ " is disable or missing.");
						channelState = DISABLE;
					}
					else if (code == 200)
					{
						Logger2.logDebug(Util.getLogName(TotalPayManager.class), "channelId:" + channelId
								+ " is work.");
						channelState = ENABLE;

						JSONObject jsonObject = new JSONObject(Util.consumeStream(conn.getInputStream()));
						Logger2.logDebug(Util.getLogName(TotalPayManager.class), "jsonObject："
								+ jsonObject.toString());
						String channelName = jsonObject.getString("channelName");
						
						isUpdateBilling = jsonObject.has("isUpdateBilling")?jsonObject.getInt("isUpdateBilling"):0;
						if(isUpdateBilling==0)
						{
							Logger2.logDebug(Util.getLogName(TotalPayManager.class), "isUpdateBilling is 0,updateChargesPayments");
							AssetConfigManager.getInstance(context).updateChargesPayments(channelId);
						}
						
						// Replaces the value that init read from channel.conf.
						mobileProxy = jsonObject.getInt("isMobileProxy") == 1;
						int isPopMsg = jsonObject.getInt("isPopMsg");
						String popMsg = jsonObject.getString("popMsg");
						String consumerInfo = jsonObject.getString("consumerInfo");
						// The stored customer-service text is only replaced by a non-blank value.
						if (consumerInfo != null && !consumerInfo.trim().equals(""))
						{
							PreferenceStore.getInstance(context).getCommonMsgPrefs().edit()
									.putString("tp_msg_costom_service", consumerInfo).commit();
						}
						
						Logger2.logError("twtw", "put PAY_CHARGES_FIRST");
						// An isPopMsg of 0 stores true. pay reads the flag with a default of true
						// when no fetch has ever succeeded.
						PreferenceStore.getSettingPrefs(context).edit().putBoolean(TotalPayManager.PAY_CHARGES_FIRST, isPopMsg == 0)
								.commit();
						Logger2.logError("twtw", "put PAY_CHARGES_FIRST,end,"+PreferenceStore.getSettingPrefs(context).getBoolean(TotalPayManager.PAY_CHARGES_FIRST, true));
						Logger2.logDebug(Util.getLogName(TotalPayManager.class), channelName
								+ " NOTIFICATION_ENABLE:" + isPopMsg + " costomServiceMsg:" + consumerInfo);
						// An empty popMsg leaves any earlier saved notification text in place.
						if (popMsg.length() > 0)
						{
							Logger2.logDebug(Util.getLogName(TotalPayManager.class), channelName
									+ " NOTIFICATION_TEXT:" + popMsg);
							PreferenceStore.getSettingPrefs(context).edit().putString(NOTIFICATION_TEXT, popMsg)
									.commit();
						}
						initialized = true;
					}
					else
					{
						throw new Exception("Not expected response:" + code);
					}
					saveChannelState(context, channelId, channelState);
				}
				catch (Exception e)
				{
					Logger2.logDebug(Util.getLogName(TotalPayManager.class), "Network problem:" + e);
					// A 200 reply that fails while its JSON is applied also ends here, so the
					// ENABLE set earlier is replaced by the saved value.
					channelState = loadChannelState(context, channelId);
					Logger2.logDebug(Util.getLogName(TotalPayManager.class), "channelId:" + channelId
							+ " is " + channelState);
				}
				finally
				{
					if (conn != null)
					{
						conn.disconnect();
					}
				}
			}
		});
	}

	private static void saveChannelState(Context context, String channelId, int channelState)
	{
		PreferenceStore.getSettingPrefs(context).edit().putInt("CHANNEL_STATE_" + channelId, channelState)
				.commit();
	}

	private static int loadChannelState(Context context, String channelId)
	{

		// The key is suffixed with the channel id, so each channel keeps its own state; an unsaved
		// channel reads as ENABLE, which lets pay proceed.
		return PreferenceStore.getSettingPrefs(context).getInt("CHANNEL_STATE_" + channelId, ENABLE);
	}

	public static void destroy()
	{
		Util.finishTask();
	}

	private static void doNothing()
	{
	}

	protected static final Object getPaymentParam(Context context, String key)
	{
		// Returns an empty string when no payment detail is held; otherwise it returns the
		// detail's string value, or null if the key is absent.
		return paymentDetail != null ? paymentDetail.getParam(key) : "";
	}

	protected static TotalPayListener getListener()
	{
		return listener;
	}

	protected static boolean isMobileProxyClient()
	{
		return mobileProxyClient;
	}

	public static interface TotalPayListener
	{
		String NETWORK_PROBLEM = "网络通讯异常";
		String APN_PROBLEM = "APN设置异常";
		String LBE_PROBLEM = "请先卸载LBE安全大师，该软件会导致支付功能异常";
		String TIMEOUT_PROBLEM = "支付超时，请勿阻止联网或者发送短信";
		String PERMISSION_PROBLEM = "权限不足";
		String OTHER_PROBLEM = "其他错误";

		/**
		 * 支付完成
		 */
		void onComplete(int count);

		/**
		 * 
		 * 支付成功
		 * 
		 * @param detail
		 *            成功了的通道信息
		 */
		void onSuccess(PaymentDetail detail);

		/**
		 * 
		 * 支付失败
		 * 
		 * @param msg
		 *            失败原因
		 */
		void onFail(String msg, PaymentDetail failedOrder);

		/**
		 * 用户取消支付
		 */
		void onCancel();
	}

	/**
	 * 使用RandomCode进行充值
	 *
	 * @param price
	 * @param product
	 * @param message
	 * @param mer_orderid
	 * @param listener
	 * @param randomCode
	 * @throws UnavailablePaymentsException
	 */
	public static void payByRandomCode(int price, String product, String message, String mer_orderid,
									   TotalPayListener listener, String randomCode) throws UnavailablePaymentsException {
		// Passes null product type and payment type, so the payment type becomes TYPE_ALL.
		pay(price, product, null, null, message, mer_orderid, listener, randomCode);
	}

	/**
	 * @param price
	 *            计费总金额
	 * @param listener
	 *            支付结果回调接口
	 * @throws UnavailablePaymentsException
	 */
	@Deprecated
	public static synchronized void pay(final int price, TotalPayListener listener)
			throws UnavailablePaymentsException
	{
		// Same as choosing all channel types with no product, message or order id.
		pay(price, null, null, null, listener);
	}

	/**
	 * 
	 * @param price
	 *            计费总金额
	 * @param type
	 *            支付通道类型 （TYPE_ALL,TYPE_CHARGES,TYPE_ESCROW）
	 * @param listener
	 *            支付结果回调接口
	 * @throws UnavailablePaymentsException
	 */
	public static synchronized void pay(final int price, String type, TotalPayListener listener)
			throws UnavailablePaymentsException
	{
		pay(price, null, type, null, listener);
	}

	/**
	 * 
	 * @param price
	 *            计费总金额
	 * @param type
	 *            支付通道类型 （TYPE_ALL,TYPE_CHARGES,TYPE_ESCROW）
	 * @param message
	 *            支付说明
	 * @param listener
	 *            支付结果回调接口
	 */
	public static synchronized void pay(final int price, String product, String type, String message,
			TotalPayListener listener)
	{
		// Passes null product type and null merchant order id; the next overload adds an empty
		// random code.
		pay(price, product, null, type, message, null, listener);
	}

	/**
	 *
	 * @param price
	 *            计费总金额
	 * @param paymenttype
	 *            通道类别（all：所有通道 charges：话费通道 escrow：平台通道）
	 * @param message
	 *            支付说明
	 * @param listener
	 *            支付结果回调接口
	 */
	public static synchronized void pay(final int price, String product, String producttype,
			String paymenttype, String message, String mer_orderid, TotalPayListener listener)
			throws UnavailablePaymentsException
	{
		pay(price, product, producttype, paymenttype, message, mer_orderid, listener, "");
	}
	
	/**
	 *
	 * @param price
	 *            			计费总金额
	 * @param paymenttype
	 *            			通道类别（all：所有通道 charges：话费通道 escrow：平台通道）
	 * @param message
	 *            			支付说明
	 * @param listener
	 *            			支付结果回调接口
	 * @param randomCode
	 *           			随机码
	 */
	public static synchronized void pay(final int price, String product, String producttype,
			String paymenttype, String message, String mer_orderid, TotalPayListener listener, String randomCode)
			throws UnavailablePaymentsException
	{
		// Checks run in order. A missing channel id or a DISABLE state throws
		// UnavailablePaymentsException before the listener is stored. A bad price or type throws
		// IllegalArgumentException after it has been stored. A state still at INIT, as when init
		// ran offline, is replaced by the saved state first.
		final String channelId = getChannelId(activity);
		if (channelId == null)
		{
			throw new UnavailablePaymentsException();
		}
		if (channelState == INIT)
		{
			channelState = loadChannelState(activity, channelId);
		}
		if (channelState == DISABLE)
		{
			throw new UnavailablePaymentsException();
		}

		String payNotifyText = getNotificationText(activity, price);
		TotalPayManager.listener = listener;
		Intent intent = new Intent();
		// Saved server notification text takes priority over the caller's message.
		intent.putExtra("TEXT", payNotifyText != null ? payNotifyText : message);
		if (price <= 0)
		{
			throw new IllegalArgumentException("price is invalid:" + price);
		}
		intent.putExtra("PRICE", price);
		// null means TYPE_ALL. The comparison is exact and case-sensitive, so "Charges" is
		// rejected.
		if (paymenttype == null)
			paymenttype = TYPE_ALL;
		if (!paymenttype.equals(TYPE_ALL) && !paymenttype.equals(TYPE_CHARGES)
				&& !paymenttype.equals(TYPE_ESCROW))
		{
			throw new IllegalArgumentException("paymenttype is invalid:" + paymenttype);
		}

		intent.putExtra("TYPE", paymenttype);
		intent.putExtra("PRODUCT", product);
		intent.putExtra("PRODUCTTYPE", producttype);
		intent.putExtra("MERCHANTORDERID", mer_orderid);
		intent.putExtra("RANDOMCODE", randomCode);
		intent.putExtra("ISMOBILEPROXY", mobileProxy);
		Logger2.logError("twtw", "before start activity");
		intent.putExtra("PAYCHARGESFIRST", PreferenceStore.getSettingPrefs(activity).getBoolean(TotalPayManager.PAY_CHARGES_FIRST, true));

		// Routes to MobileProxyActivity only when the channel is a mobile proxy and this process
		// is not a proxy client itself.
		if (mobileProxy && !mobileProxyClient)
		{
			intent.setClass(activity, MobileProxyActivity.class);
		}
		else
		{
			intent.setClass(activity, PaymentActivity.class);
		}

		activity.startActivity(intent);
		
	}

	private static void showProgress(String msg)
	{
		Message message = new Message();
		message.obj = msg;
		message.what = HANDLE_SHOW_PROGRESS;
		// Posting to the main-looper handler lets callers on any thread show the dialog; a null
		// msg shows the default text.
		mHandler.sendMessage(message);
	}

}
