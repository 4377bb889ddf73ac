/*
 * Gathers the static helpers the payment code relies on: a connectivity check and a live HTTP
 * probe, device and SIM identity lookups with fallbacks, carrier detection from the IMSI, SMS
 * sending that picks a SIM slot on dual-SIM devices, manifest meta-data and resource-id lookups, a
 * lazily created single-thread executor, a receiver registry keyed by action, and hashing. State
 * lives in static fields shared by every caller: the executor, the receiver map, the app-running
 * flag, the connection-test flag and the cached carrier. detectCarrier must run before
 * getCurrentCarrier, getCarrierName or isPaymentAvailableForCurrentCarrier report a real carrier.
 * Whether a device is dual-SIM is found by reflection, and the IMSI, SIM-ready and SMS paths all
 * branch on it.
 */
package me.gall.totalpay.android;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.NumberFormat;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import me.gall.totalpay.android.dialog.TpAlertDialog;
import me.gall.totalpay.android.log.Logger2;
import me.gall.totalpay.android.log.PreferenceStore;

public class Util {

	/**
	 * Created on first use by executeTask or submitTask and set back to null by finishTask, which
	 * makes the next task start a fresh executor.
	 */
	private static ExecutorService executorService;
	/**
	 * Holds one receiver per action. Registering the same action again overwrites the entry, so
	 * only the latest receiver can later be unregistered through this map.
	 */
	private static Map<String, BroadcastReceiver> receivers = new ConcurrentHashMap<String, BroadcastReceiver>();
	/**
	 * Written only through setAppRunning; nothing in this class reads it except isAppRunning.
	 */
	private static boolean running;
	/**
	 * SharedPreferences key under which getLocalGenerateUUID keeps its generated id.
	 */
	private static final String LOCAL_UID = "LOCAL_UID";
	/**
	 * -1 means detectCarrier has not run yet; after that it holds whatever getCarrierByIMSI
	 * returned, unknown included.
	 */
	private static int carrier = -1;
	/**
	 * getCarrierName reads this array with the cached carrier as the index.
	 */
	private static final String[] CARRIER_NAMES = new String[] { "未知", "中国移动",
			"中国联通", "中国电信" };

	/**
	 * Walks every interface and every address on it in enumeration order and returns the first
	 * non-loopback address, which may be IPv6 if one comes first. Returns null when no such
	 * address exists or listing the interfaces fails.
	 */
	public static String getLocalIpAddress() {
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf
						.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					// Every address examined is logged, loopback ones included, before the check.
					Logger2.logDebug(
							getLogName(Util.class),
							"IP:" + inetAddress.getHostAddress());
					if (!inetAddress.isLoopbackAddress()) {
						return inetAddress.getHostAddress();
					}
				}
			}
		} catch (SocketException ex) {
			Logger2.logError("WifiPreference IpAddress", ex.toString());
		}
		return null;
	}

	/**
	 * getApplicationInfo throws NameNotFoundException for an unknown package, and the catch turns
	 * that into false.
	 */
	public static boolean isApplicationInstalled(Context context, String packageName) {
		boolean installed = false;
		PackageManager packageManager = context.getPackageManager();
		try {
			if (packageManager.getApplicationInfo(packageName, 0) != null) {
				installed = true;
			}
		} catch (PackageManager.NameNotFoundException e) {
			//Need to catch
		}
		return installed;
	}

	/**
	 * volatile because ConnectionTester writes it on the probe thread while isTestingConnection
	 * may read it from any other thread.
	 */
	private static volatile boolean runningConnectionTest;

	public static boolean isTestingConnection() {
		return runningConnectionTest;
	}

	/**
	 * Waits up to 5 seconds and passes no callback; see the three-argument overload.
	 */
	public static boolean testConnection(Context context) {
		return testConnection(context, 5, null);
	}

	public static void setAppRunning(boolean running) {
		Util.running = running;
	}

	public static boolean isAppRunning() {
		return Util.running;
	}

	/**
	 * Builds "<package> <versionName>", e.g. "com.example.app 1.2". If the package lookup throws,
	 * versionName stays "" and the result ends in a single space; a null versionName becomes the
	 * text "null" through String.valueOf.
	 */
	public static String getDefaultProductName(Context context) {
		String versionName = "";
		try {
			versionName = String.valueOf(context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0).versionName);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (context.getPackageName().equals("me.gall.totalpay.android")) {
		}
		return new StringBuilder(context.getPackageName()).append(" ")
				.append(versionName).toString();
	}

	/**
	 * The probe runs only when Wi-Fi or mobile data reports connected or connecting; otherwise the
	 * listener gets onFailure and false comes back with no network call. The probe runs on a new
	 * thread and this thread waits at most timeout seconds. On timeout the listener's cancel is
	 * called and false is returned, while the probe thread keeps running and may still call
	 * onSuccess or onFailure afterwards. The method is synchronized on the class, so concurrent
	 * callers queue behind each other, each waiting up to its own timeout.
	 */
	public synchronized static boolean testConnection(Context context,
			final int timeout, final NetworkCallback listener) {
		if (isConnectedOrConnecting(context)) {
			FutureTask<Boolean> task = new FutureTask<Boolean>(new ConnectionTester(listener));
			new Thread(task).start();
			try {
				// get throws TimeoutException after timeout seconds; otherwise the value is the
				// probe's available flag.
				return task.get(timeout, TimeUnit.SECONDS).booleanValue();
			} catch (Exception e) {
				e.printStackTrace();
				if (listener != null) {
					listener.cancel();
				}
			}
		} else if (listener != null) {
			listener.onFailure();
		}
		return false;
	}

	/**
	 * Each check returns true when its permission is not granted, so this also returns true in
	 * that case without looking at the network.
	 */
	public final static boolean isConnectedOrConnecting(Context context) {
		return isWifiConnect(context) || isMobileConnect(context);
	}

	/**
	 * Sends a GET to a fixed URL and counts the network as usable only when the reply is 200 and
	 * its body contains a fixed marker text. It calls onSuccess on a match and onFailure on any
	 * exception or non-200 code. A 200 reply without the marker calls neither and returns false.
	 */
	private static final class ConnectionTester implements Callable<Boolean> {
		
		private NetworkCallback listener;

		ConnectionTester(NetworkCallback listener) {
			this.listener = listener;
		}

		@Override
		public Boolean call() throws Exception {
			HttpURLConnection conn = null;
			boolean available = false;
			try {
				// Set on the probe thread inside call, so isTestingConnection only turns true once
				// that thread has started.
				runningConnectionTest = true;
				URL url = new URL("http://www.baidu.com/");
				Logger2.logDebug(getLogName(Util.class), "TEST:" + url.toString());
				conn = (HttpURLConnection) url.openConnection();
				conn.setRequestMethod("GET");
				// Only the connect timeout is set here; reading the body has no timeout of its
				// own, so the caller's wait in testConnection is what bounds it.
				conn.setConnectTimeout(5 * 1000);
				conn.connect();
				final int responseCode = conn.getResponseCode();
				Logger2.logDebug(getLogName(Util.class), "ResponseCode:" + responseCode);
				if (responseCode == HttpURLConnection.HTTP_OK) {
					String data = consumeStream(conn.getInputStream());
					if (data.contains("百度")) {
						available = true;
						if (listener != null) {
							listener.onSuccess();
						}
					}
				} else {
					// Thrown so the catch below logs it and calls onFailure, just like any other
					// network error.
					throw new Exception("responseCode:" + responseCode);
				}
			} catch (Exception e) {
				Logger2.logWarning(getLogName(Util.class), "Network problem:" + e);
				if (listener != null) {
					listener.onFailure();
				}
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
				// Cleared in finally, so the flag drops after success, failure and exceptions
				// alike.
				runningConnectionTest = false;
			}
			return available;
		}
	}

	/**
	 * Returns the absolute path of the app-private "plugins" directory (mode 0 is MODE_PRIVATE);
	 * getDir already creates a missing directory, so the mkdirs branch is a second guard.
	 */
	public static String getBillingPluginsDir(Context context) {
		Logger2.logDebug(getLogName(PaymentActivity.class), "getBillingPluginsDir");
		File dir = context.getDir("plugins", 0);
		if (!dir.exists()) {
			dir.mkdirs();
			Logger2.logDebug(getLogName(PaymentActivity.class), "getBillingPluginsDir11");
		}
		return dir.getAbsolutePath();
	}

	public final static String consumeStream(InputStream is)
			throws IOException {
		// Decodes as UTF-8.
		return consumeStream(is, "UTF-8");
	}

	/**
	 * Reads is to its end into memory, decodes all the bytes at once with encode, logs the full
	 * text and closes is. A null stream gives "". An unknown charset name throws
	 * UnsupportedEncodingException, which is an IOException; if reading or decoding throws, is is
	 * left open.
	 */
	public final static String consumeStream(InputStream is, String encode)
			throws IOException {
		String data = "";
		if (is != null) {
			int readCount = 0;
			byte[] buffer = new byte[1024];
			ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
			while ((readCount = is.read(buffer)) != -1) {
				baos.write(buffer, 0, readCount);
			}
			baos.flush();
			baos.close();
			data = new String(baos.toByteArray(), encode);
			Logger2.logDebug(getLogName(Util.class), "Data:" + data);
			is.close();
		}
		return data;
	}

	/**
	 * Returns true without checking when ACCESS_WIFI_STATE is not granted. Returns false when the
	 * lookup throws, for instance a NullPointerException when getNetworkInfo returns null on
	 * hardware without that network type.
	 */
	public static boolean isWifiConnect(Context context) {
		boolean available = true;
		if (context.checkCallingOrSelfPermission("android.permission.ACCESS_WIFI_STATE") != PackageManager.PERMISSION_GRANTED) {
			Logger2.logDebug(getLogName(Util.class), "ACCESS_WIFI_STATE permission denied.");
			return available;
		}
		try {
			ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			available = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
					.isConnectedOrConnecting();
		} catch (Exception e) {
			e.printStackTrace();
			available = false;
		}
		return available;
	}

	/**
	 * After asking for the change it blocks the calling thread for 2 seconds.
	 */
	public static void setWifiEnabled(Context context, boolean enabled) {
		WifiManager wm = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		wm.setWifiEnabled(enabled);
		SystemClock.sleep(2000);
	}

	/**
	 * All three must hold: the mobile network is connected or connecting, it is available, and the
	 * telephony data state is DATA_CONNECTED. As with Wi-Fi, a missing permission gives true and
	 * any exception gives false.
	 */
	public static boolean isMobileConnect(Context context) {
		boolean available = true;
		if (context.checkCallingOrSelfPermission("android.permission.ACCESS_NETWORK_STATE") != PackageManager.PERMISSION_GRANTED) {
			Logger2.logDebug(getLogName(Util.class), "ACCESS_NETWORK_STATE permission denied.");
			return available;
		}
		try {
			ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			available = info.isConnectedOrConnecting() && info.isAvailable()
					&& getTelephonyManager(context).getDataState() == TelephonyManager.DATA_CONNECTED;
			if (available) {
				Logger2.logDebug(getLogName(Util.class),
						"mobile is connected. Type:" + info.getTypeName() + " APN:"
								+ info.getExtraInfo());
			}
		} catch (Exception e) {
			e.printStackTrace();
			available = false;
		}
		return available;
	}

	/**
	 * Returns the mobile network's extra info, which isMobileConnect's log labels as the APN.
	 * Returns null when the permission is missing or the lookup fails.
	 */
	public static String getDataConnectionNetworkInfo(Context context) {
		if (context.checkCallingOrSelfPermission("android.permission.ACCESS_NETWORK_STATE") != PackageManager.PERMISSION_GRANTED) {
			Logger2.logDebug(getLogName(Util.class), "ACCESS_NETWORK_STATE permission denied.");
			return null;
		}
		String apn = null;
		try {
			ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			apn = info.getExtraInfo();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return apn;
	}

	/**
	 * Turns mobile data on or off through hidden platform methods found by reflection, so any of
	 * the declared exceptions escape when a method or field is not there. From GINGERBREAD on it
	 * calls setMobileDataEnabled(boolean) on the ConnectivityManager's private mService object.
	 * Below that it calls enableDataConnectivity or disableDataConnectivity on the object returned
	 * by TelephonyManager's getITelephony. Both paths end with a 2-second sleep, which an
	 * exception skips.
	 */
	@SuppressWarnings("rawtypes")
	public static void setMobileDataEnabled(Context context, boolean enable)
			throws SecurityException, NoSuchFieldException,
			IllegalArgumentException, IllegalAccessException,
			NoSuchMethodException, ClassNotFoundException,
			InvocationTargetException {
		Logger2.logDebug(getLogName(Util.class), "SDK_INT is " + Build.VERSION.SDK_INT);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			ConnectivityManager conman = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			// Class.forName on the runtime class's own name yields that same class;
			// getDeclaredField sees only fields declared on exactly that class, not inherited
			// ones.
			Class conmanClass = Class.forName(conman.getClass().getName());
			Field iConnectivityManagerField = conmanClass
					.getDeclaredField("mService");
			iConnectivityManagerField.setAccessible(true);
			Object iConnectivityManager = iConnectivityManagerField
					.get(conman);
			Class iConnectivityManagerClass = Class
					.forName(iConnectivityManager.getClass().getName());
			Method setMobileDataEnabledMethod = iConnectivityManagerClass
					.getDeclaredMethod("setMobileDataEnabled",
							Boolean.TYPE);
			setMobileDataEnabledMethod.setAccessible(true);
			setMobileDataEnabledMethod.invoke(iConnectivityManager, enable);
		} else {
			TelephonyManager mTelephonyManager = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			// These checks only log; the reflective call below runs in every case.
			if (mTelephonyManager.getDataState() == TelephonyManager.DATA_CONNECTED
					&& enable == true) {
				Logger2.logDebug(getLogName(Util.class),
						"Already enable. No need to turn on data connection.");
			} else if (mTelephonyManager.getDataState() != TelephonyManager.DATA_CONNECTED
					&& enable == false) {
				Logger2.logDebug(getLogName(Util.class),
						"Already disable. No need to turn off data connection.");
			}

			Method getITelephonyMethod = Class.forName(
					mTelephonyManager.getClass().getName()).getDeclaredMethod(
					"getITelephony");
			getITelephonyMethod.setAccessible(true);
			Object iTelephony = getITelephonyMethod
					.invoke(mTelephonyManager);

			Class iTelephonyClass = Class.forName(iTelephony.getClass()
					.getName());
			Method method = null;
			if (!enable) {
				method = iTelephonyClass
						.getDeclaredMethod("disableDataConnectivity");
				Logger2.logDebug(getLogName(Util.class),
						"Ready to disable data connection state.");
			} else {
				method = iTelephonyClass
						.getDeclaredMethod("enableDataConnectivity");
				Logger2.logDebug(getLogName(Util.class),
						"Ready to enable data connection state.");
			}
			method.setAccessible(true);
			method.invoke(iTelephony);
			Logger2.logDebug(getLogName(Util.class), "Success change data connection state.");
		}
		SystemClock.sleep(2000);
	}

	/**
	 * Both overloads ignore their argument and return the same tag, so every log line from this
	 * code shares one tag.
	 */
	public static final String getLogName(Class clazz) {
		return "totalpay";
	}

	public static final String getLogName(String name) {
		return "totalpay";
	}
	
	/**
	 * Returns the manifest string meta-data for metakey. It returns null when the key is absent or
	 * the value is not a string. It also returns null when the app has no meta-data at all,
	 * because metaData is then null and the NullPointerException lands in the catch.
	 */
	public static String getManifestMetaValue(Context context, String metakey) {
		String value = null;
		try {
			PackageManager packageManager = context.getPackageManager();
			ApplicationInfo appInfo = packageManager.getApplicationInfo(
					context.getPackageName(),
					PackageManager.GET_META_DATA);
			value = appInfo.metaData.getString(metakey);
		} catch (Exception e) {
			Logger2.logDebug(getLogName(Util.class),
					e.getMessage() + " unknown meta key or not exist:"
							+ metakey);
		}
		return value;
	}
	
	/**
	 * Gives false both when the key is absent and when the manifest has no meta-data block.
	 */
	public static boolean containsManifestMetaKey(Context context, String metakey) {
		boolean contains = false;
		try {
			PackageManager packageManager = context.getPackageManager();
			ApplicationInfo appInfo = packageManager.getApplicationInfo(
					context.getPackageName(),
					PackageManager.GET_META_DATA);
			contains = appInfo.metaData.containsKey(metakey);
		} catch (Exception e) {
			Logger2.logDebug(getLogName(Util.class),
					e.getMessage() + " unknown meta key or not exist:"
							+ metakey);
		}
		return contains;
	}
	
	/**
	 * def comes back only when the lookup throws, e.g. with no meta-data block. A present bundle
	 * without the key makes getBoolean return false, not def.
	 */
	public static boolean getManifestMetaBooleanValue(Context context, String metakey, boolean def) {
		boolean value = def;
		try {
			PackageManager packageManager = context.getPackageManager();
			ApplicationInfo appInfo = packageManager.getApplicationInfo(
					context.getPackageName(),
					PackageManager.GET_META_DATA);
			value = appInfo.metaData.getBoolean(metakey);
		} catch (Exception e) {
			Logger2.logDebug(getLogName(Util.class),
					e.getMessage() + " unknown meta key or not exist:"
							+ metakey);
		}
		return value;
	}
	
	/**
	 * As with the boolean variant, a present bundle without the key yields 0 rather than def.
	 */
	public static int getManifestMetaIntValue(Context context, String metakey, int def) {
		int value = def;
		try {
			PackageManager packageManager = context.getPackageManager();
			ApplicationInfo appInfo = packageManager.getApplicationInfo(
					context.getPackageName(),
					PackageManager.GET_META_DATA);
			value = appInfo.metaData.getInt(metakey);
		} catch (Exception e) {
			Logger2.logDebug(getLogName(Util.class),
					e.getMessage() + " unknown meta key or not exist:"
							+ metakey);
		}
		return value;
	}

	/**
	 * Tries sources in a fixed order and keeps the first that passes: phone number (non-blank),
	 * ICCID (at least 20 characters), IMEI (at least 10), MAC (non-blank), Android ID (at least
	 * 10), then a stored random UUID. Each later test also runs on whatever an earlier source
	 * gave. For example, an 11-character phone number passes the first test but is shorter than
	 * 20, so the ICCID replaces it.
	 */
	public static String getDeviceUniqueID(Context context){
		String uniqueId = getDevicePhonenumber(context);
		if (uniqueId == null || uniqueId.trim().equals("")) {
			Logger2.logDebug(getLogName(Util.class), "phoneNumber is empty. Try iccid.");
			uniqueId = getDeviceICCID(context);
		}
		if (uniqueId == null || uniqueId.trim().length() < 20) {
			Logger2.logDebug(getLogName(Util.class), "iccid is empty or invalid .Try imei.");
			uniqueId = getDeviceIMEI(context);
		}
		if (uniqueId == null || uniqueId.trim().length() < 10) {
			Logger2.logDebug(getLogName(Util.class), "imei is empty.Try mac.");
			uniqueId = getMacAddress(context);
		}
		if (uniqueId == null || uniqueId.trim().equals("")) {
			Logger2.logDebug(getLogName(Util.class), "mac is empty.Try android_id.");
			uniqueId = getAndroidId(context);
		}
		if (uniqueId == null || uniqueId.trim().length() < 10) {
			Logger2.logDebug(getLogName(Util.class), "idhash is empty.Try local uuid.");
			uniqueId = getLocalGenerateUUID(context);
		}
		Logger2.logDebug(getLogName(Util.class), "uniqueID is " + uniqueId);
		// The UUID step returns a stored non-null string, so uniqueId cannot be null when trimmed
		// here.
		return uniqueId.trim();
	}
	
	/**
	 * Returns "" rather than null when the permission is missing or the lookup fails, so callers
	 * only need a blank check.
	 */
	public static String getMacAddress(Context context) {
		String mac = null;		
		if (context.checkCallingOrSelfPermission("android.permission.ACCESS_WIFI_STATE") == PackageManager.PERMISSION_GRANTED) {
			try {
				mac = getWifiManager(context).getConnectionInfo()
						.getMacAddress();
			} catch (Exception e) {
				e.printStackTrace();
			}
			Logger2.logDebug(getLogName(Util.class), "mac=" + mac);
		}
		if( mac == null ){
			mac = "";
		}
		return mac;
	}

	public static WifiManager getWifiManager(Context context) {
		return (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	}

	/**
	 * Never returns null: a missing READ_PHONE_STATE, an exception or a null serial number all
	 * give "".
	 */
	public static String getDeviceICCID(Context context) {
		String iccid = null;
		if (context.checkCallingOrSelfPermission("android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_GRANTED) {
			try {
				iccid = getTelephonyManager(context).getSimSerialNumber();
			} catch (Exception e) {
				e.printStackTrace();
			}
			Logger2.logDebug(getLogName(Util.class), "iccid=" + iccid);
		}
		if (iccid == null) {
			iccid = "";
		}
		return iccid;
	}

	/**
	 * Same "" fallback as getDeviceICCID, applied to the line-1 number.
	 */
	public static String getDevicePhonenumber(Context context) {
		String phoneNumber = null;
		if (context.checkCallingOrSelfPermission("android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_GRANTED) {
			try {
				phoneNumber = getTelephonyManager(context).getLine1Number();
			} catch (Exception e) {
				e.printStackTrace();
			}
			Logger2.logDebug(getLogName(Util.class), "phoneNumber=" + phoneNumber);
		}
		if (phoneNumber == null) {
			phoneNumber = "";
		}
		return phoneNumber;
	}
	
	private static TelephonyManager getTelephonyManager(Context context) {
		return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	/**
	 * context must be an Activity, because it is cast to post the dialog onto the UI thread; any
	 * other Context throws ClassCastException on the caller's thread. A null title or message is
	 * left unset, and the dialog cannot be dismissed by cancelling.
	 */
	public static void showAlert(final Context context,
			final String title, final String message,
			final View.OnClickListener positiveButtonListener,
			final View.OnClickListener negativeButtonListener) {
		((Activity) context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final TpAlertDialog alert = TpAlertDialog.getInstance(context);
				if (title != null) {
					alert.setTitle(title);
				}
				if (message != null) {
					alert.setMessage(message);
				}
				if (positiveButtonListener != null) {
					// Each button is added only when its listener is given: the left one with the
					// fixed confirm label and the right one with the fixed cancel label.
					alert.setLeftButton("确定", positiveButtonListener);
				}
				if (negativeButtonListener != null) {
					alert.setRightButton("取消", negativeButtonListener);
				}
				alert.setCancelable(false);
				alert.show();
			}
		});

	}

	/**
	 * price is in hundredths. 1250 becomes 12.5, formats as "$12.50" (US format, whatever the
	 * device's locale, so the symbol is one leading character), and dropping it gives "12.50".
	 */
	public static String convertPriceIntoString(int price) {
		return NumberFormat.getCurrencyInstance(Locale.US)
				.format(price / 100F).substring(1);
	}
	
	/**
	 * Same "" fallback as the other identity getters, applied to getDeviceId.
	 */
	public static String getDeviceIMEI(Context context) {
		String imei = null;
		if (context.checkCallingOrSelfPermission("android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_GRANTED) {
			try {
				imei = getTelephonyManager(context).getDeviceId();
			} catch (Exception e) {
				e.printStackTrace();
			}
			Logger2.logDebug(getLogName(Util.class), "imei=" + imei);
		}
		if (imei == null) {
			imei = "";
		}
		return imei;
	}
	
	/**
	 * Reads Settings.Secure.ANDROID_ID, and only if that call throws falls back to the hidden
	 * SystemProperties.get for "ro.serialno" by reflection. Returns null when both fail or when
	 * the value is the excluded constant.
	 */
	private static String getAndroidId(Context context){
		String androidId = null;
		try{
			androidId = Settings.Secure.getString(context.getContentResolver(),Settings.Secure.ANDROID_ID);
		} catch (Exception e) {
			try{
				Class<?> c = Class.forName("android.os.SystemProperties");
				Method get = c.getMethod("get", String.class);
				// For a static method Method.invoke ignores its receiver argument, so passing the
				// Class object works.
				androidId = (String) get.invoke(c, "ro.serialno");
			} catch (Exception ex) {
				// If both failed, try the next one
			}
		}
		Logger2.logDebug(getLogName(Util.class), "androidId=" + androidId);
		// The value 9774d56d682e549c is shared by many devices and is not unique
		if(androidId != null && !"9774d56d682e549c".equals(androidId)){
			return androidId;
		}
		return null;
	}
	
	/**
	 * Generates a random UUID the first time and stores it under LOCAL_UID with commit, which
	 * writes synchronously. Later calls return the stored value.
	 */
	public static String getLocalGenerateUUID(Context context) {
		if (!PreferenceStore.getSettingPrefs(context).contains(LOCAL_UID)) {
			PreferenceStore.getSettingPrefs(context).edit().putString(LOCAL_UID, UUID.randomUUID().toString())
					.commit();
		}
		PreferenceStore.getInstance(context);
		return PreferenceStore.getSettingPrefs(context).getString(LOCAL_UID, "");
	}
	
	/**
	 * Returns src from the start of startTag up to, but not including, the first endTag after it,
	 * so startTag itself stays in the result. For src "a<b>x</b>" with tags "<b>" and "</b>",
	 * start is 1 and end is 5, giving "<b>x". Returns null when either tag is missing.
	 */
	public static String extactString(String src,String startTag,String endTag){  
	    int start = src.indexOf(startTag);
	    if (start != -1) {
	    	int end = src.indexOf(endTag, start + 1);
	    	if (end != -1) {
	    		return src.substring(start, end);
	    	}
	    }
	    return null;
	}
	
	/**
	 * Resources.getIdentifier returns 0 for an unknown name, and that 0 becomes a
	 * FileNotFoundException naming the folder. For example, name "pay_title" with type "string"
	 * gives "pay_title is not found in res/string/.".
	 */
	public final static int getIdentifier(Context context, String name, String type) throws FileNotFoundException {
		int identifier = context.getResources().getIdentifier(name, type,
				context.getPackageName());
		if (identifier == 0) {
			throw new FileNotFoundException(name + " is not found in res/" + type + "/.");
		}
		return identifier;
	}
	
	/**
	 * A missing style is thrown as a NullPointerException carrying the name, not as the
	 * FileNotFoundException in the signature.
	 */
	public final static int getStyleIdentifer(Context context, String name)
			throws FileNotFoundException {
		try {
			return getIdentifier(context, name, "style");
		} catch (FileNotFoundException e) {
			throw new NullPointerException(name + " is not found.");
		}
	}
	
	public final static int getLayoutIdentifier(Context context, String name)
			throws FileNotFoundException {
		return getIdentifier(context, name, "layout");
	}
	
	public final static int getDrawableIdentifier(Context context, String name)
			throws FileNotFoundException {
		return getIdentifier(context, name, "drawable");
	}
	
	public final static int getStringIdentifier(Context context, String name)
			throws FileNotFoundException {
		return getIdentifier(context, name, "string");
	}

	/**
	 * The unchecked NullPointerException lets findViewByName callers skip a try block.
	 */
	public final static int getViewIdentifier(Context context, String name)
			throws NullPointerException {
		try {
			return getIdentifier(context, name, "id");
		} catch (FileNotFoundException e) {
			throw new NullPointerException(name + " is not found.");
		}
	}
	
	/**
	 * Throws NullPointerException when the id name is unknown, and returns null when the id exists
	 * but parent holds no such view.
	 */
	public final static View findViewByName(Context context, View parent,
			String name) {
		return parent.findViewById(getViewIdentifier(context, name));
	}
	
	/**
	 * Inflated with no parent, so the root's XML layout parameters are not applied until the view
	 * is added to a container.
	 */
	public final static View inflateView(Context context, String name)
			throws FileNotFoundException {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		return inflater.inflate(getLayoutIdentifier(context, name), null);
	}

	/**
	 * Copies in 1 KB chunks until end of stream, then flushes out and closes in; out stays open
	 * for the caller. An exception mid-copy leaves in open.
	 */
	public static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[1024];
		int byteCount;
		while ((byteCount = in.read(buffer)) != -1) {
			out.write(buffer, 0, byteCount);
		}
		out.flush();
		in.close();
	}

	/**
	 * Tasks run one at a time in submission order on one worker thread. A shut-down executor is
	 * replaced before use rather than rejecting r.
	 */
	public static void executeTask(Runnable r) {
		if (executorService == null) {
			executorService = Executors.newSingleThreadExecutor();
		}
		if (executorService.isShutdown() || executorService.isTerminated()) {
			Logger2.logError(getLogName(Util.class), "ExecutorService is stopped.");
			executorService = Executors.newSingleThreadExecutor();
		}
		executorService.execute(r);
	}
	
	/**
	 * Uses the same executor as executeTask. The Future lets the caller wait for or cancel r, and
	 * an exception thrown by r is held in the Future.
	 */
	public static Future<?> submitTask(Runnable r) {
		if (executorService == null) {
			executorService = Executors.newSingleThreadExecutor();
		}
		if (executorService.isShutdown() || executorService.isTerminated()) {
			Logger2.logError(getLogName(Util.class), "ExecutorService is stopped.");
			executorService = Executors.newSingleThreadExecutor();
		}
		return executorService.submit(r);
	}
	
	/**
	 * shutdown lets queued tasks finish but accepts no new ones; clearing the field lets the next
	 * task create a new executor.
	 */
	public static void finishTask() {
		if (executorService != null) {
			executorService.shutdown();
		}
		executorService = null;
	}
	
	
	/**
	 * Registers with no permission or handler; the map entry lets unregisterReceiver find the
	 * receiver by action alone.
	 */
	public static void registerReceiver(Context context, String action,
			BroadcastReceiver receiver) {
		receivers.put(action, receiver);
		IntentFilter filter = new IntentFilter(action);
		context.registerReceiver(receiver, filter);
		Logger2.logDebug(getLogName(Util.class), "Register receiver:" + action);
	}

	/**
	 * The mapping is removed first, so a second call for the same action does nothing. Any error
	 * from the context, such as a receiver not registered with this context, is swallowed.
	 */
	public static void unregisterReceiver(Context context, String action) {
		BroadcastReceiver receiver = receivers.remove(action);
		if (receiver != null) {
			try {
				context.unregisterReceiver(receiver);
			} catch (Exception e) {
			}
			Logger2.logDebug(getLogName(Util.class), "Unregister receiver:" + action);
		}
	}

	/**
	 * A ConcurrentHashMap key set tolerates the removals unregisterReceiver makes during the loop;
	 * the final clear empties the map even of entries added meanwhile.
	 */
	public static void clearReceivers(Context context) {
		for (String action : receivers.keySet()) {
			unregisterReceiver(context, action);
		}
		receivers.clear();
	}
	
	/**
	 * SHA-1 of the first signing certificate only, Base64-encoded without line breaks: the 20
	 * digest bytes become 28 characters. Throws NameNotFoundException if the app's own package
	 * cannot be found.
	 */
	public static String gainSignature(Context context) throws NoSuchAlgorithmException, PackageManager.NameNotFoundException{
		Signature[] signs = context.getPackageManager().getPackageInfo (context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
		Signature sign=signs[0]; 
		MessageDigest md = MessageDigest.getInstance("SHA-1");
		byte[] digest = md.digest(sign.toByteArray());
		return android.util.Base64.encodeToString(digest, android.util.Base64.NO_WRAP);
	}	
	
	/**
	 * Tries getSimStateGemini(int) first and, if looking it up or calling it throws, the public
	 * getSimState(int). Returns false when both fail.
	 */
	public static boolean isSimReady(Context context, int slot) {
		TelephonyManager mTelephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		boolean simState;
		try {
			Method state = TelephonyManager.class.getMethod(
					"getSimStateGemini", int.class);
			Object simStateObject = state.invoke(mTelephonyManager, slot);
			// The reflective result is a boxed int, so comparing its text with the constant's text
			// is the same as comparing the numbers.
			simState = simStateObject.toString().equals(
					String.valueOf(TelephonyManager.SIM_STATE_READY));
		} catch (Exception e) {
			try {
				Method state = TelephonyManager.class.getMethod(
						"getSimState", int.class);
				Object simStateObject = state.invoke(mTelephonyManager, slot);
				simState = simStateObject.toString().equals(
						String.valueOf(TelephonyManager.SIM_STATE_READY));
			} catch (Exception ex) {
				ex.printStackTrace();
				return false;
			}
		}
		return simState;
	}
	
	/**
	 * Uses the same two reflective paths as isSimReady, fetching both the state and the subscriber
	 * id before testing readiness. Returns the id only for a ready slot; null when the slot is not
	 * ready or both paths fail.
	 */
	public static String getDeviceIMSI(Context context,int slot) {
		TelephonyManager mTelephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String imsi = null;
		try {
			Method state = TelephonyManager.class.getMethod(
					"getSimStateGemini", int.class);
			Object simStateObject = state.invoke(mTelephonyManager, slot);
			Method getSubscriberId = TelephonyManager.class.getMethod(
					"getSubscriberIdGemini", int.class);
			Object subscriberIdObject = getSubscriberId.invoke(
					mTelephonyManager, slot);
			if(simStateObject.toString().equals(String.valueOf(TelephonyManager.SIM_STATE_READY))) {
				Logger2.logDebug(getLogName(Util.class), "IMSI of sim " + slot + " is " + imsi);
				imsi = subscriberIdObject.toString();
			} else {
				Logger2.logDebug(getLogName(Util.class), "Sim " + slot + " is not ready.");
			}
		} catch (Exception e) {
			try {
				Method state = TelephonyManager.class.getMethod(
						"getSimState", int.class);
				Object simStateObject = state.invoke(mTelephonyManager, slot);
				Method getSubscriberId = TelephonyManager.class.getMethod(
						"getSubscriberId", int.class);
				Object subscriberIdObject = getSubscriberId.invoke(
						mTelephonyManager, slot);
				if(simStateObject.toString().equals(String.valueOf(TelephonyManager.SIM_STATE_READY))) {
					Logger2.logDebug(getLogName(Util.class), "IMSI of sim " + slot + " is " + imsi);
					imsi = subscriberIdObject.toString();
				} else {
					Logger2.logDebug(getLogName(Util.class), "Sim " + slot + " is not ready.");
				}
			} catch (Exception ex) {
				// Logs e, the exception from the first path, not ex.
				Logger2.logDebug(getLogName(Util.class),
						"It may not be a dual sim device." + e);
			}
		}
		return imsi;
	}
	
	/**
	 * Reads the default SIM's subscriber id with no state or dual-SIM check, and may return null.
	 */
	public final static String getStandardDeviceIMSI(Context context) {
		TelephonyManager mTelephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String imsi = null;
		try {
			imsi = mTelephonyManager.getSubscriberId();
		} catch (Exception e) {
			e.printStackTrace();
			Logger2.logError(getLogName(Util.class), "Couldn't get the operator.");
		}
		Logger2.logDebug(getLogName(Util.class), "imsi=" + imsi);
		return imsi;
	}
	
	/**
	 * On a dual-SIM device it asks getReadySim for a slot and reads that slot's IMSI; the
	 * IllegalStateException thrown when no slot is ready is caught here. Never returns null: every
	 * failure ends as "".
	 */
	public final static String getDeviceIMSI(Context context) {
		String imsi = null;
		if (isDualSim()) {
			try {
				imsi = Util.getDeviceIMSI(context, getReadySim(context));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Any device with the public getSimState(int) counts as dual-SIM, where the per-slot IMSI
		// lookup finds nothing; the default SIM's IMSI is read then.
		if (imsi == null) {
			TelephonyManager mTelephonyManager = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			try {
				// SIM_STATE_UNKNOWN is accepted as well as READY. Any other state becomes an
				// exception, so a refusal and a lookup error share the same log line.
				if( mTelephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY || mTelephonyManager.getSimState() == TelephonyManager.SIM_STATE_UNKNOWN){
					Logger2.logDebug(getLogName(Util.class), "Sim state ready.");
					imsi = mTelephonyManager.getSubscriberId();
				}else{
					throw new Exception("Sim card is not ready yet.");
				}
			} catch (Exception e) {
				e.printStackTrace();
				Logger2.logError(getLogName(Util.class), "Couldn't get the operator.");
			}
		}
		if( imsi == null ){
			imsi = "";
		}
		Logger2.logDebug(getLogName(Util.class), "imsi=" + imsi);
		return imsi;
	}
	
	/**
	 * Maps an IMSI prefix to an index into CARRIER_NAMES (1 to 3), or 0 when none matches. imsi
	 * must not be null.
	 */
	public static int getCarrierByIMSI(String imsi){
		// This local shadows the static cache; only detectCarrier writes the cache.
		int carrier = TotalPayManager.CARRIER_UNKNOWN;
		if(imsi.startsWith("46000") || imsi.startsWith("46002") || imsi.startsWith("46007")) {
		    carrier = TotalPayManager.CARRIER_CMCC;
		} else if(imsi.startsWith("46001") || imsi.startsWith("46006")) {
		    carrier = TotalPayManager.CARRIER_UNICOM;
		} else if(imsi.startsWith("46003") || imsi.startsWith("46005")) {
		    carrier = TotalPayManager.CARRIER_TELECOM;
		}
		return carrier;
	}
	
	/**
	 * When both slots are ready, slot 0 wins unless only slot 1 maps to CARRIER_CMCC. Throws
	 * IllegalStateException if neither slot is ready; getDeviceIMSI(Context) catches it.
	 */
	public static int getReadySim(Context context) {
		// Each state check goes through reflection and both are read up front.
		boolean sim0IsReady = isSimReady(context, 0);
		boolean sim1IsReady = isSimReady(context, 1);
		int readySlot = -1;
		if(sim0IsReady && sim1IsReady){
			// These calls go to the two-argument overload, not getDeviceIMSI(Context), so they
			// never loop back into getReadySim.
			String imsi1 = getDeviceIMSI(context, 0);
			String imsi2 = getDeviceIMSI(context, 1);
			// A slot whose IMSI cannot be read has no known carrier (0).
			int carrier1 = imsi1 == null ? TotalPayManager.CARRIER_UNKNOWN : getCarrierByIMSI(imsi1);
			int carrier2 = imsi2 == null ? TotalPayManager.CARRIER_UNKNOWN : getCarrierByIMSI(imsi2);
			readySlot = 0;
			// If slot 0 maps to CARRIER_UNICOM and slot 1 to CARRIER_CMCC, slot 1 is chosen. With
			// both CMCC, or slot 1 not CMCC, slot 0 stays.
			if(carrier1 != TotalPayManager.CARRIER_CMCC && carrier2 == TotalPayManager.CARRIER_CMCC){
				readySlot = 1;
			}
		}else if(sim0IsReady){
			readySlot = 0;
		}else if(sim1IsReady){
			readySlot = 1;
		}
		if(readySlot == -1){
			throw new IllegalStateException("None sim is ready.");
		}
		return readySlot;
	}
	
	/**
	 * Only checks that a public method exists; getMethod sees public methods only. A true result
	 * says nothing about how many SIMs are inserted.
	 */
	public static boolean isDualSim(){
		boolean dualSim = true;
		try {
			TelephonyManager.class.getMethod(
					"getSimStateGemini", int.class);
			Logger2.logDebug(getLogName(Util.class), "It is a mediatek device.");
		} catch (Exception e) {
			try {
				TelephonyManager.class.getMethod(
						"getSimState", int.class);
				Logger2.logDebug(getLogName(Util.class), "It is a mstar device.");
			} catch (Exception ex) {
				dualSim = false;
			}
		}
		return dualSim;
	}
	
	/**
	 * For example, API level 19 gives "android-19".
	 */
	public static String getOSVersion(){
		return "android-" + Build.VERSION.SDK_INT;
	}
	
	/**
	 * An IMSI of "" matches no prefix, so the unknown value is cached. Because that value is not
	 * -1, later getCurrentCarrier calls no longer log the reminder.
	 */
	public static void detectCarrier(Context context) {
		Log.d(getLogName(Util.class), "detectCarrier");
		carrier = getCarrierByIMSI(getDeviceIMSI(context));
	}
	
	/**
	 * Before detectCarrier it returns CARRIER_UNKNOWN and logs a reminder. Afterwards every read
	 * logs the cached value at error level.
	 */
	public static int getCurrentCarrier(){
		int carrier;
		if (Util.carrier == -1){
			Logger2.logError(getLogName(Util.class), "Call detectCarrier() at first in your initilization.");
			carrier = TotalPayManager.CARRIER_UNKNOWN;
		}else{
			Logger2.logError(getLogName(Util.class), "carrier is :" + Util.carrier);
			carrier = Util.carrier;
		}
		return carrier;
	}
	
	/**
	 * Before detectCarrier this yields the array's first entry.
	 */
	public static String getCarrierName() throws InstantiationException {
		return CARRIER_NAMES[getCurrentCarrier()];
	}
	
	/**
	 * Before detectCarrier runs, only payments whose carrier is the unknown value match.
	 */
	public static boolean isPaymentAvailableForCurrentCarrier(PaymentDetail paymentDetail){
		return getCurrentCarrier() == paymentDetail.getCarrier();
	}
	
	/**
	 * Splits data with divideMessage and sends each part separately, with the same sentIntent and
	 * deliveredIntent and an empty service-center string. On a dual-SIM device getReadySim is
	 * called for every part, twice when the choice is slot 1. It throws IllegalStateException when
	 * no SIM is ready, stopping the remaining parts.
	 */
	public static void sendTextMessage(final Context context, String receiver,String data, PendingIntent sentIntent, PendingIntent deliveredIntent)throws Exception {
		SmsManager msgmgr = SmsManager.getDefault();
		for(String msg:msgmgr.divideMessage(data)){
			if (Util.isDualSim()) {
				// Slot 1 is reached only through the Gemini SMS manager. If that reflection fails,
				// the error is logged and thrown to the caller: this part is not sent.
				if(getReadySim(context) == 1){
					try{
						Class<?> geminiSmsManager = Class.forName("android.telephony.gemini.GeminiSmsManager");
						Method performAction = geminiSmsManager.getMethod("sendTextMessageGemini", String.class, String.class, String.class, int.class, PendingIntent.class, PendingIntent.class);
						performAction.invoke(null, receiver, "", msg,getReadySim(context), sentIntent, deliveredIntent);
					}catch (Exception e) {
						Logger2.logError(getLogName(Util.class), "It may be a mstar device." + e);
						throw e;
					}
				}else{
					msgmgr.sendTextMessage(receiver, "", msg, sentIntent, deliveredIntent);
				}
			}else{
				msgmgr.sendTextMessage(receiver, "", msg, sentIntent, deliveredIntent);
			}
			// Logs the whole data, not the part, once per part.
			Logger2.logDebug(getLogName(Util.class), "Send " + data + " to " + receiver);
		}
	}
	
	/**
	 * Upper-case hex MD5 of data encoded in the platform default charset: 16 digest bytes give 32
	 * characters. Returns null on failure, including a NullPointerException from a null data
	 * inside the try.
	 */
	public static String getMD5Msg(String data) {
		char[] hexDigits = {'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'};
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			md5.update(data.getBytes());
			byte[] digest = md5.digest();
			int j = digest.length;
			char[] hex = new char[j * 2];
			int k = 0;
			for (int i = 0; i < j; i++) {
				byte b = digest[i];
				// b is sign-extended to int before the shift, so the & 0xf keeps only the high
				// nibble. For b = (byte) 0xA7, (b >>> 4) & 0xf is 0xA, giving 'A', and b & 0xf is
				// 7.
				hex[k++] = hexDigits[b >>> 4 & 0xf];
				hex[k++] = hexDigits[b & 0xf];
			}
			return new String(hex);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Same hex encoding as the String overload. update consumes data from its position to its
	 * limit and leaves the position at the limit, so hashing the same buffer again without
	 * rewinding covers no bytes.
	 */
	public static String getMD5Msg(ByteBuffer data) {
		char[] hexDigits = {'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'};
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			md5.update(data);
			byte[] digest = md5.digest();
			int j = digest.length;
			char[] hex = new char[j * 2];
			int k = 0;
			for (int i = 0; i < j; i++) {
				byte b = digest[i];
				hex[k++] = hexDigits[b >>> 4 & 0xf];
				hex[k++] = hexDigits[b & 0xf];
			}
			return new String(hex);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

}
