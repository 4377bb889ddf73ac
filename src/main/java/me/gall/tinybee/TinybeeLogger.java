/*
 * Records app analytics events and sends each one as a JSON POST to a tracking host, storing
 * events in SharedPreferences when there is no network or when uploads keep failing; it also polls
 * the server for update info and online parameters. init runs once per instance: it checks stored
 * update info, queues a launch event and an update-info request on a single-thread executor,
 * resends stored events, and saves a start time that finish later turns into a runtime event. Each
 * event is an EventTask runnable; subclasses override run, consumeContent and appendOfflineData
 * for the update and live-parameter requests. The static networkError and retry fields are shared
 * by every task and are reset only by syncOfflineData. Config builds URLs, reads device info and
 * checks connectivity.
 */
package me.gall.tinybee;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

import me.gall.tinybee.LoggerManager.LoggerConfiguration;

/**
 * Tinybee日志提供类
 */
public class TinybeeLogger implements Logger {
	
	/**
	 * View modes stored under "View" in the update info and passed to the update activity;
	 * fillIntent falls back to VIEW_NORMAL when nothing is stored.
	 */
	public static final int VIEW_NORMAL = 0;
	
    public static final int VIEW_FULLSCREEN = 1;
    
    public static final int VIEW_DIALOG = 2;
    
    /**
     * Kinds of link stored under "URL_Type"; fillIntent falls back to URL_TYPE_WEB_PAGE.
     */
    public static final int URL_TYPE_APK_DOWNLOAD = 0;
    
    public static final int URL_TYPE_WEB_PAGE = 1;
	
	/**
	 * Event id of the automatic launch event; like every event id, it becomes the last path
	 * segment of the analysis URL in uploadEvent.
	 */
	private static final String _TB_launch = "_TB_launch";
	
	/**
	 * Name of the preference file that holds one UUID per app, keyed by the app id.
	 */
	private static final String TINYBEE_UUIDS = "_TB_UUIDS";
	
	/**
	 * 保存app开始运行的时间
	 */
	private static final String TINYBEE_RUNTIMES = "_TB_RUNTIMES";
	
	/**
	 * Used both as the key read from the register response JSON and as the request header name on
	 * every event upload.
	 */
	private static final String UUID = "UUID";
	
	/**
	 * Shared by all tasks. retry sets it once a task fails more than its count; after that, run
	 * stores events offline instead of uploading, until syncOfflineData clears it.
	 */
	private static boolean networkError;
	
	/**
	 * 网络异常重试次数
	 */
	private static int retry;
	
	public static final String TAG = "TinybeeLogger";
	
	/**
	 * Keeps init from repeating the update check, launch event and start-time write on the same
	 * instance.
	 */
	private boolean inited = false;
	
	private Context context;
	
	private LoggerConfiguration conf;
	
	/**
	 * 单线程执行器
	 */
	private ExecutorService executorService;
	
	/**
	 * A null configuration throws here; a null context is rejected later by the EventTask
	 * constructor. The executor is always null at this point, so a new single-thread executor is
	 * created.
	 */
	protected TinybeeLogger(Context context, LoggerConfiguration conf) {
		if (conf == null) {
			throw new NullPointerException("LoggerConfiguration must not be null.");
		}
		this.context = context;
		this.conf = conf;
		if (executorService == null) {
			executorService = Executors.newSingleThreadExecutor();
		}
	}
	
	/**
	 * 清除升级信息
	 * @param context
	 * @param appid
	 */
	private static void clearUpdateInfo(Context context, String appid) {
		// The file name is "_TB_UPDATEINFO_" plus the app id, the same file written by
		// saveUpdateInfo and read by fillIntent and updateIfNeed, so clearing it makes
		// updateIfNeed see the default version 1.
		SharedPreferences sp = context.getApplicationContext().getSharedPreferences("_TB_UPDATEINFO_" + appid, Context.MODE_PRIVATE);
		Editor ed = sp.edit();
		ed.clear();
		ed.commit();
	}
	
	/**
	 * 填充intent
	 * @param intent
	 * @param context
	 * @param conf
	 */
	private static void fillIntent(Intent intent, Context context, LoggerConfiguration conf) {
		// Each value falls back to a default when no update info is stored, for example Version 1
		// and Force true.
		SharedPreferences sp = context.getApplicationContext().getSharedPreferences("_TB_UPDATEINFO_" + conf.getAppId(), Context.MODE_PRIVATE);
		intent.putExtra("Title", sp.getString("Title", "Untitled"));
		intent.putExtra("View", sp.getInt("View", VIEW_NORMAL));
		intent.putExtra("Content", sp.getString("Content", ""));
		intent.putExtra("URL_Type", sp.getInt("URL_Type", URL_TYPE_WEB_PAGE));
		intent.putExtra("URL", sp.getString("URL", "http://vendor.example"));
		intent.putExtra("Version", sp.getInt("Version", 1));
		intent.putExtra("Force", sp.getBoolean("Force", true));
		// App and channel values come from the configuration rather than from the stored update
		// info.
		intent.putExtra("AppId", conf.getAppId());
		intent.putExtra("ChannelId", conf.getChannelId());
		intent.putExtra("ChannelName", conf.getChannelName());
		intent.putExtra("SandboxMode", conf.isSandboxMode());
	}

	/**
	 * 获取本地保存的uuid
	 * @return
	 */
	private static String getUUID(Context context, String appid) {
		SharedPreferences sp = context.getApplicationContext().getSharedPreferences(TINYBEE_UUIDS, Context.MODE_PRIVATE);
		// Returns null when the app has not registered yet; uploadEvent treats null as the signal
		// to call registerForUUID first.
		return sp.getString(appid, null);
	}

	/**
	 * 保存升级信息
	 * @param appid
	 * @param title
	 * @param view
	 * @param content
	 * @param urlType
	 * @param url
	 * @param version
	 * @param force
	 */
	private static void saveUpdateInfo(Context context, String appid, String title, int view, String content, int urlType, String url, int version, boolean force, int delay) {
		// Clearing and committing before writing removes keys left from an earlier record, such as
		// an old Delay.
		SharedPreferences sp = context.getApplicationContext().getSharedPreferences("_TB_UPDATEINFO_" + appid, Context.MODE_PRIVATE);
		Editor ed = sp.edit();
		ed.clear();
		ed.commit();
		ed.putString("Title", title);
		ed.putInt("View", view);
		ed.putString("Content", content);
		ed.putInt("URL_Type", urlType);
		ed.putString("URL", url);
		ed.putInt("Version", version);
		ed.putBoolean("Force", force);
		// Delay is in seconds; updateIfNeed multiplies it by 1000 for the timer.
		ed.putInt("Delay", delay);
		ed.commit();
	}
	
	/**
	 * 保存uuid到本地
	 * @param context
	 * @param appid
	 * @param uuid
	 */
	private static void saveUUID(Context context, String appid, String uuid) {
		SharedPreferences sp = context.getApplicationContext().getSharedPreferences(TINYBEE_UUIDS, Context.MODE_PRIVATE);
		// commit writes synchronously, so a later getUUID in the same upload sees the new value.
		sp.edit().putString(appid, uuid).commit();
	}
	
	/**
	 * 判断是否需要升级
	 * @param context
	 */
	private static void updateIfNeed(final Context context, final LoggerConfiguration conf) {
		SharedPreferences sp = context.getApplicationContext().getSharedPreferences("_TB_UPDATEINFO_" + conf.getAppId(), Context.MODE_PRIVATE);
		// Both versions default to 1, so with no stored info or a failed package lookup, 1 > 1 is
		// false and no window is shown.
		int newver = sp.getInt("Version", 1);
		int currver = 1;
		try {
			currver = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		// Example: stored Version 5 and installed versionCode 3 shows the window; with Delay 10
		// the timer fires after 10 * 1000 = 10000 ms.
		if (newver > currver) {
			int delay = context.getApplicationContext().getSharedPreferences("_TB_UPDATEINFO_" + conf.getAppId(), Context.MODE_PRIVATE).getInt("Delay", 0);
			Log.d(TinybeeLogger.TAG, "Delay:" + delay);
			if (delay > 0) {
				// A one-shot timer; run cancels it so its thread ends after the single task.
				final Timer timer = new Timer();
	    		timer.schedule(new TimerTask() {
					@Override
					public void run() {
						// The flag is read when the timer fires, so a 404 that arrives during the
						// delay still stops the window.
						timer.cancel();
						// 升级信息未被服务器关闭时才弹出升级窗口
		    			if (!mUpdateFromOpenToClose) {
		    				showUpdateActivity(context, conf);
		    			}
					}
	    		}, delay * 1000);
			} else {
				// With no delay the activity starts on the calling thread, which is either the
				// init caller or the executor thread through consumeContent.
				showUpdateActivity(context, conf);
			}
		} else {
			Log.d(TinybeeLogger.TAG, "No need to update." + newver + "<=" + currver);
		}
	}
	
	/**
	 * 显示升级窗口
	 * @param context
	 * @param conf
	 */
	private static void showUpdateActivity(final Context context, final LoggerConfiguration conf) {
		Intent intent = new Intent(); 
		fillIntent(intent, context, conf);
		// SINGLE_TOP with CLEAR_TOP reuses an update activity already on top instead of stacking
		// another one.
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.setClass(context, TinybeeUpdateActivity.class);
		context.startActivity(intent);
	}
	
	/**
	 * 提交任务到执行器执行
	 * @param eventTask
	 */
	private void executeTask(Runnable eventTask) {
		// saveAtOnce shuts the executor down in onPause, so the next send, sync or request has to
		// create a new one here before submitting.
		if (executorService.isShutdown() || executorService.isTerminated()) {
			Log.d(TinybeeLogger.TAG, "Executor already shut down. Init a new executor.");
			executorService = null;
			executorService = Executors.newSingleThreadExecutor();
		}
		executorService.execute(eventTask);
	}
	
	/**
	 * 保存未执行的任务数据
	 */
	private synchronized void saveAtOnce() {
		if (!executorService.isShutdown()) {
			// shutdownNow interrupts the running task and returns the queued tasks that never
			// started; each of them is written to the offline queue so onResume can resend it.
			// Update and live-parameter tasks override appendOfflineData and store nothing.
			List<Runnable> incompleteTasks = executorService.shutdownNow();
			Log.d(TinybeeLogger.TAG, "There are " + incompleteTasks.size() + " tasks running. Append offline data immediately.");
			if (!incompleteTasks.isEmpty()) {
				for (Runnable incompleteTask : incompleteTasks) {
					((EventTask)incompleteTask).appendOfflineData(context);
				}
			}
		}
	}
	
	/**
	 * 本次app数据统计结束
	 */
	public void finish() {
		// 清除自定义活动页参数
		LoggerManager.clear();
		
		// The start time was written by init under the app id; 0 means init never wrote it.
		SharedPreferences sp = context.getApplicationContext().getSharedPreferences(TINYBEE_RUNTIMES, Context.MODE_PRIVATE);
		long start =  sp.getLong(conf.getAppId(), 0);
		if (start == 0) {
			Log.w(TinybeeLogger.TAG, "Invalid start time 0. May init not called");
		} else {
			// Example: start 1000000 and now 1600000 give RUNTIME "600000" milliseconds.
			long runtime = Config.getTimeStamp() - start;
			EventTask eventTask = new EventTask(context, conf, "_TB_runtime");
			eventTask.addParam("RUNTIME", String.valueOf(runtime));
			// The runtime event is stored, not sent; the next init or onResume uploads it from the
			// offline queue.
			eventTask.appendOfflineData(context);
		}
	}
	
	public Context getContext() {
		return context;
	}
	
	/**
	 * 检查是否有未同步的数据
	 * @return
	 */
	public boolean hasOfflineData() {
		// The "_TB_" plus app id file holds the offline queue, and _TB_Length is its entry count.
		return context.getApplicationContext().getSharedPreferences("_TB_" + conf.getAppId(), Context.MODE_PRIVATE).getInt("_TB_Length", 0) > 0;
	}
	
	/**
	 * 应用统计初始化，自动统计launch事件
	 */
	public void init() {
		if (!inited) {
			inited = true;
			
			// 检查是否需要升级
			updateIfNeed(context, conf);
			
			// This flag comes from the preference file, while the requests choose their host from
			// conf.isSandboxMode.
			Log.d(TAG, "SandboxMode is " + isSandboxMode());
			// 自动统计launch事件
			launch();
			// 同步离线数据
			if (hasOfflineData()) {
				// The launch event is already queued, so it runs before the resent offline events
				// on the single-thread executor.
				syncOfflineData();
			}
			// 记录app 运行时间
			context.getApplicationContext().getSharedPreferences(TINYBEE_RUNTIMES, Context.MODE_PRIVATE).edit().putLong(conf.getAppId(), Config.getTimeStamp()).commit();
		}
	}

	/**
	 * 是否为测试环境
	 * @return
	 */
	public boolean isSandboxMode() {
		// Reads the _TB_SANDBOX flag from the app's preference file, defaulting to false.
		return context.getApplicationContext().getSharedPreferences("_TB_" + conf.getAppId(), Context.MODE_PRIVATE).getBoolean("_TB_SANDBOX", false);
	}
	
	/**
	 * 自动统计launch事件，包括网络状态，运营商，渠道，版本，包名
	 */
	protected void launch() {
		Log.d(TAG, "launch");
		// The launch event carries network name, IMSI, channel, version code and name, and package
		// name.
		EventTask eventTask = new EventTask(context, conf, _TB_launch);
		eventTask.addParam("NETWORK", Config.getNetwork(context));
		eventTask.addParam("IMSI", Config.getIMSI(context));
		eventTask.addParam("CHANNELNAME", conf.getChannelName());
		eventTask.addParam("CHANNELID", conf.getChannelId());
		try {
			// If the package lookup fails, both version params are skipped but the event is still
			// queued.
			eventTask.addParam("VERSIONSCODE", String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode));
			eventTask.addParam("VERSIONSNAME", String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName));
		} catch (NameNotFoundException e) {
			Log.d(TAG, "VERSIONSCODE or VERSIONSNAME not found ");
		}
		eventTask.addParam("PACKAGENAME", context.getPackageName());
		executeTask(eventTask);
		
		// 拉取一次服务器升级信息，判断是否需要升级
		mUpdateFromOpenToClose = false;
		// The flag is reset just before the new request so suppression from an earlier 404 does
		// not carry into this launch.
		executeTask(new RequestUpdateTask(context, conf));
	}
	
	public void onPause(Context context) {
		// Moves queued, unstarted tasks into the offline queue when the host pauses.
		saveAtOnce();
	}

	public void onResume(Context context) {
		// Resends stored events only when the offline queue is not empty.
		if (hasOfflineData()) {
			syncOfflineData();
		}
	}

	private List<EventTask> retrieveOfflineTasks(Context context, String appid) {
		// Locks the class object, the same lock appendOfflineData uses, so reading and clearing
		// the queue cannot interleave with an append.
		synchronized (TinybeeLogger.class) {
			List<EventTask> eventTasks = new ArrayList<EventTask>();
	    	SharedPreferences sp = context.getApplicationContext().getSharedPreferences("_TB_" + appid, Context.MODE_PRIVATE);
	    	// Entries are stored as "_TB_KEY_<i>event", "_TB_KEY_<i>value" and
	    	// "_TB_KEY_<i>timeStamp" for i from 0 to length - 1.
	    	int length = sp.getInt("_TB_Length", 0);
	    	Log.d(TAG, "load() length = " + length);
	        for (int i = 0; i < length; i++) {
	            String event = sp.getString("_TB_KEY_" + i + "event", "");
	            // A null value means the event was stored without params.
	            String value = sp.getString("_TB_KEY_" + i + "value", null);
	            String timestamp = sp.getString("_TB_KEY_" + i + "timeStamp", "0");
	            Log.d(TAG, "load()  event:" + event + "   value:" + value  + "   timestamp:" + timestamp);
	            if ( event != null) {
	            	EventTask eventTask = new EventTask(context, conf, event);
	                if (value != null) {
	                	try {
							// Invalid JSON is logged and the task keeps its empty params.
							eventTask.params = new JSONObject(value);
						} catch (JSONException e) {
							Log.d(TAG, "invalid content = " + value);
						}
	                }
	                // The stored time is kept so uploadEvent sends it as the TIMESTAMP header
	                // instead of the upload time.
	                eventTask.setTimestamp(Long.parseLong(timestamp));
	            	eventTasks.add(eventTask);
	            }
	        }
	        // 清空已读出的数据
	        Editor ed = sp.edit();
	        // Every entry and the count are removed, so the queue starts empty and tasks that fail
	        // again are appended from index 0.
	        for (int i = 0; i < length; i++) {
	        	ed.remove("_TB_KEY_" + i + "event").remove("_TB_KEY_" + i + "value").remove("_TB_KEY_" + i + "timeStamp");
	        }
	        ed.remove("_TB_Length");
	        ed.commit();
			return eventTasks;
		}
	}

	public void send(String event) {
		// Forwards with no params, so only the channel id and name are sent.
		send(event, null);
	}
	
	public void send(String eventId, Map<String, String> params) {
		EventTask eventTask = new EventTask(context, conf, eventId);
		if (params != null) {
			for (String key : params.keySet()) {
				// Each entry is copied through addParam, which drops null keys or values with a
				// warning.
				if (params.containsKey(key)) {
					// 保存参数
					eventTask.addParam(key, params.get(key));
				}
			}
		}
		// 保存当前频道Id
		eventTask.addParam("channelId", LoggerManager.getCurrentCid());
		// 保存当前频道码
		eventTask.addParam("channelName", LoggerManager.getCurrentChannelName());
		// The channel id and name added just before this replace any user params with the same
		// keys, because JSONObject.put overwrites existing values.
		executeTask(eventTask);
	}

	public void setOnlineParamCallback(OnlineParamCallback callback) {
		// A null callback means no request is made.
		if (callback != null) {
			updateOnlineParam(callback);
		}
	}

	public void syncOfflineData() {
		// Stored entries are only read when connected; otherwise they stay in storage.
		if (Config.isConnect(context)) {
			// Clearing the shared failure state lets the resent tasks try the network again.
			networkError = false;
			retry = 0;
			// Entries are removed from storage before the tasks run; a task that fails again
			// re-appends itself through retry.
			List<EventTask> eventTasks = retrieveOfflineTasks(context, conf.getAppId());
			for (EventTask offlineTask : eventTasks) {
				Log.d(TinybeeLogger.TAG, "Start to sync " + offlineTask.getEventId());
				executeTask(offlineTask);
			}
		} else {
			Log.d(TinybeeLogger.TAG, "No need to sync offline data in none network enviroment.");
		}
	}

	public void updateOnlineParam(OnlineParamCallback callback) {
		try {
			// Only exceptions raised while building or submitting the task are caught here;
			// network failures are handled inside the task.
			executeTask(new RequestLiveParamsTask(context, conf, callback));
		} catch (Exception e) {
			android.util.Log.e(TinybeeLogger.TAG, "初始化或更新在线参数异常:" + e.getMessage());
		}
	}
	
	/**
	 * 服务器返回升级信息不存在或已停用时置为true，
	 * 用于屏蔽定时任务触发的升级弹窗。每次launch时重置。
	 */
	private static boolean mUpdateFromOpenToClose = false;

	/**
	 * 事件请求任务
	 *
	 */
	static class EventTask implements Runnable {
		
		/**
		 * Header carrying the event's original time; uploadEvent sends it only when timestamp is
		 * not zero.
		 */
		public static final String TIMESTAMP = "TIMESTAMP";
		
		/**
		 * Key added to the body of every upload.
		 */
		public static final String APPID = "APPID";

		/**
		 * Protected so the request subclasses can read it.
		 */
		protected Context context;
		
		private LoggerConfiguration conf;
		private JSONObject params;
		private String eventId;
		
		/**
		 * Zero means unset: appendOfflineData then stores the current time, and uploadEvent sends
		 * no TIMESTAMP header.
		 */
		private long timestamp;
		
		/**
		 * eventId may be null; the request subclasses pass null because they build their own URLs.
		 */
		public EventTask(Context context, LoggerConfiguration conf, String eventId) {
			if (context == null || conf == null) {
				throw new IllegalArgumentException("Context or appId could not be null.");
			}
			this.context = context;
			this.conf = conf;
			this.eventId = eventId;
			params = new JSONObject();
		}
		
		public void addParam(String key, String value) {
			// A null key or value is skipped with a warning rather than stored.
			if (key == null || value == null) {
				Log.w(TinybeeLogger.TAG, key + " must not be null.");
				return;
			}
			try {
				params.put(key, value);
			} catch (JSONException e) {
				android.util.Log.e(TinybeeLogger.TAG, e.getMessage());
				e.printStackTrace();
			}
		}

		/**
		 * 离线保存，立即保存到本地
		 * 
		 * @param context
		 */
		public void appendOfflineData(Context context) {
			// Same lock as retrieveOfflineTasks, so two appends cannot both read the same length
			// and write the same index.
			synchronized (TinybeeLogger.class) {
				SharedPreferences sp = context.getApplicationContext().getSharedPreferences("_TB_" + conf.getAppId(), Context.MODE_PRIVATE);
				// The new entry goes at index length; with length 2 it is written as
				// "_TB_KEY_2..." and the count becomes 3.
				int length = sp.getInt("_TB_Length", 0);
				Log.d(TAG, "save length:" + length);
				Editor ed = sp.edit();
				String tempValue = null;
				// Empty params are stored as a null value, which retrieveOfflineTasks reads back
				// as no params.
				if (params.length() > 0) {
					tempValue = params.toString();
				} else {
					tempValue = null;
				}
				// A reloaded task keeps its original time if it is stored again.
				long timeStamp = timestamp != 0 ? timestamp : Config.getTimeStamp();
				Log.d(TAG, "save()  event:" + eventId + "   value:" + tempValue + "   timestamp:" + timeStamp);
				ed.putString("_TB_KEY_" + length + "event", eventId);
				ed.putString("_TB_KEY_" + length + "value", tempValue);
				ed.putString("_TB_KEY_" + length + "timeStamp", String.valueOf(timeStamp));
				ed.putInt("_TB_Length", ++length);
				ed.commit();
			}
		}
		
		/**
		 * 拦截部分错误，不再捕获异常执行重试
		 * 子类可重写该方法，实现自己定制的错误拦截
		 * @param responseCode
		 * @return
		 */
		public boolean catchErrorCode(int responseCode) {
			// The base version treats every status other than 200, 201 and 304 as an error that
			// goes to retry.
			return false;
		}
		
		/**
		 * 该方法可由子类重写
		 * @param content
		 */
		public void consumeContent(String content) {}
		
		public LoggerConfiguration getConf() {
			return conf;
		}
		
		public String getEventId() {
			return eventId;
		}

		public long getTimestamp() {
			return timestamp;
		}
		
		public boolean isNetworkError() {
			// Reads the static flag shared by all tasks.
			return networkError;
		}
		
		public String read(InputStream is, String encode) throws IOException {
	    	// Reads the whole stream into memory in 1024-byte chunks and decodes it with the given
	    	// charset; the input stream is not closed here.
	    	byte[] buffer = new byte[1024];
	    	int length;
	    	ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
	    	while ((length = is.read(buffer)) != -1) {
	    		baos.write(buffer, 0, length);
	    	}
	    	baos.flush();
	    	baos.close();
	    	String data = new String(baos.toByteArray(), encode);
	    	Log.d(TinybeeLogger.TAG, "Data:" + data);
	    	return data;
	    }
		
		/**
		 * 向服务器申请UUID
		 */
		public boolean registerForUUID() {
			HttpURLConnection conn = null;
			try {
				// URL is the host, then "analysis/", then "_TB_register".
				URL url = new URL(Config.getAnalysisURL(conf.isSandboxMode()) + "_TB_register");
				Log.d(TinybeeLogger.TAG, "Register:" + url);
				conn = (HttpURLConnection) url.openConnection();
				conn.setDoOutput(true);
			    conn.setDoInput(true);  
			    conn.setRequestMethod("POST");  
			    conn.setUseCaches(false);
			    conn.setRequestProperty("Content-Type", "application/json");
			    // Only the connect timeout is set; reads have none.
			    conn.setConnectTimeout(10 * 1000);
			    // The body carries device, network and channel info along with the app id.
			    JSONObject info = new JSONObject();
			    info.put("APPID", conf.getAppId());
			    info.put("MODEL", Config.getModel());
			    info.put("MANUFACTURER", Config.getManufacturer());
			    info.put("OS", Config.getOs());
			    info.put("RESOLUTION", Config.getResolution(context));
				info.put("NETWORK", Config.getNetwork(context));
			    info.put("IMEI", Config.getIMEI(context));
			    info.put("MAC", Config.getMAC(context));
			    info.put("CHANNELID", conf.getChannelId());
			    info.put("CHANNELNAME", conf.getChannelName());
			    info.put("ANDROID_ID", Config.getAndroidID(context));
			    info.put("IMSI", Config.getIMSI(context));
			    info.put("PHONENUM", Config.getNumber(context));
			    Log.d(TinybeeLogger.TAG, "CONTENT:" + info.toString());
		        OutputStream os = conn.getOutputStream();  
		        os.write(info.toString().getBytes("UTF-8"));
		        os.flush();  
		        os.close();
		        int statusCode = conn.getResponseCode();
		        Log.d(TinybeeLogger.TAG, "ResponseCode:" + statusCode);
		        // Accepts 200, 201 or 304 and needs a non-empty UUID; a missing key makes
		        // getString throw, which goes to retry like a bad status.
		        if (statusCode == 200 || statusCode == 201 || statusCode == 304) {
		        	JSONObject json = new JSONObject(read(conn.getInputStream(), "UTF-8"));
		        	String uuid = json.getString(UUID);
		        	if (uuid != null && uuid.length() > 0) {
		        		// Stored per app id, so later uploads skip registration.
		        		TinybeeLogger.saveUUID(context, conf.getAppId(), uuid);
		        		Log.d(TinybeeLogger.TAG, "Get uuid:" + uuid);
		        		return true;
		        	} else {
		        		throw new Exception("Failed to get uuid.");
		        	}
		        } else {
		        	throw new Exception("Invalid response:" + statusCode);
		        }
			} catch (Exception e) {
				e.printStackTrace();
				// retry reruns the whole task through run, so a successful rerun already uploads
				// the event even though this method then returns false and uploadEvent stops.
				retry(3, true);
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
			}
			return false;
		}
		
		/**
		 * 重试机制
		 * @param count
		 * @param saveOnEnd
		 */
		public void retry(int count, boolean saveOnEnd) {
			// The counter is static and shared. Each failure calls retry, which calls run again,
			// nesting the calls; with count 3, failures raise it to 1, 2 and 3 with a rerun each,
			// and the fourth failure makes it 4 > 3, sets networkError and stores the event.
			retry++;
			Log.d(TinybeeLogger.TAG, "Retry count:" + retry);
			// Once networkError is set, any task that fails afterwards is stored at once with no
			// rerun.
			if (retry > count || networkError) {
				TinybeeLogger.networkError = true;
				if (saveOnEnd) {
					Log.w(TinybeeLogger.TAG, "Network fatal error. Save right now.");
					appendOfflineData(context);
				}
			} else {
				run();
				// Reached after a nested rerun returns, whether it succeeded or not, so the
				// counter unwinds to 0.
				retry = 0;
			}
		}
		
		/**
		 * 当前只进行了简单的重试机制
		 */
		@Override
    	public void run() {
    		// 检查网络，没有网络立即保存
        	if (Config.isConnect(context) && !networkError) {
        		// Uploads only when a network is reported and no fatal error is recorded;
        		// otherwise the event is stored at once.
        		uploadEvent();
        	} else {
        		Log.d(TinybeeLogger.TAG, "Network disabled. Save event[" + eventId + "].");
        		appendOfflineData(context);
        	}
    	}

		public void setEventId(String eventId) {
			this.eventId = eventId;
		}

		public void setTimestamp(long timestamp) {
			this.timestamp = timestamp;
		}

		public void uploadEvent() {
			// Registers first when this app has no UUID; if registration fails, the upload stops
			// here.
			if (TinybeeLogger.getUUID(context, conf.getAppId()) == null) {
				Log.d(TinybeeLogger.TAG, "Null uuid. Register for uuid at first.");
				if (!registerForUUID()) {
					return;
				}
			}
    		HttpURLConnection conn = null;
        	try {
                // The event id forms the last path segment, for example host plus
                // "analysis/_TB_launch".
                URL url = new URL(Config.getAnalysisURL(conf.isSandboxMode()) + eventId);
                Log.d(TinybeeLogger.TAG, "POST:" + url);
                conn = (HttpURLConnection) url.openConnection();
                conn.setDoOutput(true);
                conn.setDoInput(true);  
                conn.setRequestMethod("POST");  
                conn.setUseCaches(false);
                conn.setRequestProperty("Content-Type", "application/json");
                // Every upload identifies the device by the stored UUID header.
                conn.setRequestProperty(UUID, TinybeeLogger.getUUID(context, conf.getAppId()));
                if (timestamp != 0) {
                	conn.setRequestProperty(TIMESTAMP, String.valueOf(timestamp));
                }
    	        conn.setConnectTimeout(10 * 1000);
    	        // APPID is added to params itself, so it is also in the stored value if the task
    	        // is later saved offline.
    	        params.put(APPID, conf.getAppId());
    	        if (params.length() > 0) {
    	        	Log.d(TinybeeLogger.TAG, "CONTENT:" + params.toString());
    		        OutputStream os = conn.getOutputStream();  
    		        os.write(params.toString().getBytes("UTF-8"));
    		        os.flush();  
    		        os.close();
                }
    	        int statusCode = conn.getResponseCode();
    	        Log.d(TinybeeLogger.TAG, "ResponseCode:" + statusCode);
    			// A 200 or 201 body goes to consumeContent, which the base class ignores and
    			// RequestUpdateTask parses.
    			if (statusCode == 200 || statusCode == 201) {
	                consumeContent(read(conn.getInputStream(), "UTF-8"));
    			} else if (statusCode == 304) {
    				Log.d(TinybeeLogger.TAG, "Resource not modified.");
    			} else {
    				// Subclasses can claim a status code so it is logged instead of retried.
    				if (catchErrorCode(statusCode)) {
    					Log.d(TinybeeLogger.TAG, "ResponseCode:" + statusCode + " has been caught.");
    				} else {
    					throw new Exception("Invalid response:" + statusCode);
    				}
    			}
        	} catch (Exception e) {
        		e.printStackTrace();
        		// Any failure, including an unclaimed status code, goes through retry and is
        		// stored once the attempts run out.
        		retry(3, true);
        	} finally {
    			if (conn != null) {
    				conn.disconnect();
    			}
    		}
		}
	}
	
	/**
	 * 在线参数请求
	 *
	 */
	class RequestLiveParamsTask extends EventTask {

		/**
		 * Prefix of the preference file holding the live params, one string per key.
		 */
		private static final String TB_LIVE_PARAMS = "_TB_LIVE_PARAMS_";

		private OnlineParamCallback callback;
		
		public RequestLiveParamsTask(Context context, LoggerConfiguration conf, OnlineParamCallback callback) {
			// Passes a null event id because requestLiveParams builds its own URL.
			super(context, conf, null);
			this.callback = callback;
		}

		@Override
		public void appendOfflineData(Context context) {
			// Overridden so a failed or cancelled parameter request is never put in the offline
			// queue.
			Log.d(TinybeeLogger.TAG, "Request live params task need not save.");
		}
		
		/**
		 * 获取保存的上次时间戳
		 * @return
		 */
		private String getLastTimestamp() {
			// The time of the last 200 response, written by updateLastTimestamp; "0" means none
			// yet.
			SharedPreferences sp = context.getApplicationContext().getSharedPreferences("_TB_" + getConf().getAppId(), Context.MODE_PRIVATE);
			// 无时间戳默认为0，表示第一次更新该app的在线参数
			return sp.getString("_TB_LAST_LIVEPARAM_REQUEST_TIMESTAMP", "0");
		}
		
		/**
		 * 获取在线参数
		 * @return
		 */
		@SuppressWarnings("unchecked")
		private Map<String, String> getLiveParams() {
			// getAll returns every stored entry; updateLiveParams writes them all as strings.
			return (Map<String, String>) context.getApplicationContext().getSharedPreferences(TB_LIVE_PARAMS + getConf().getAppId(), Context.MODE_PRIVATE).getAll();
		}
		
		public void requestLiveParams() {
			HttpURLConnection conn = null;
			try {
				// URL is the host, then "customparameters/", then the app id and "?v=2"; the host
				// follows the outer logger's sandbox setting.
				URL url = new URL(Config.getLiveParamsURL(TinybeeLogger.this.conf.isSandboxMode()) + getConf().getAppId() + "?v=2");
				Log.d(TinybeeLogger.TAG, "GET:" + url);
				conn = (HttpURLConnection) url.openConnection();
				conn.setDoOutput(false);
			    conn.setDoInput(true);  
			    conn.setRequestMethod("GET");  
			    conn.setUseCaches(false);
			    String t = getLastTimestamp();
				// Sends the last fetch time so the server can answer 304 when nothing changed.
				conn.setRequestProperty(TIMESTAMP, t);
			    Log.d(TinybeeLogger.TAG, TIMESTAMP + ":" + t);
			    conn.setConnectTimeout(10 * 1000);
			    int statusCode = conn.getResponseCode();
			    Log.d(TinybeeLogger.TAG, "ResponseCode:" + statusCode);
		        // On 200 the stored params are replaced, the fetch time is updated, and the
		        // callback gets the whole stored map.
		        if (statusCode == 200) {
		        	JSONObject json = new JSONObject(read(conn.getInputStream(), "UTF-8"));
		        	updateLiveParams(json);
		        	updateLastTimestamp(String.valueOf(Config.getTimeStamp()));
		        	if (callback != null) {
		        		callback.requestComplete(getLiveParams());
		        	}
		        } else if (statusCode == 304) {
		        	Log.d(TinybeeLogger.TAG, "Resource not modified.");
		        	// 返回本地保存的参数
		        	if (callback != null) {
		        		// On 304 the stored params and fetch time stay as they are, and the
		        		// callback gets the stored map.
		        		callback.requestComplete(getLiveParams());
		        	}
		        } else {
		        	// Other codes go to retry; if the retries run out, the callback is not called,
		        	// and nothing is stored because appendOfflineData is overridden.
		        	throw new Exception("Invalid response:" + statusCode);
		        }
			} catch (Exception e) {
				e.printStackTrace();
				retry(3, true);
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
			}
		}
		
		@Override
    	public void run() {
    		// 检查网络
        	if (Config.isConnect(context) && !isNetworkError()) {
        		// Requests from the server only when connected and no fatal error is recorded.
        		requestLiveParams();
        	} else {
        		Log.d(TinybeeLogger.TAG, "Network disabled. Return last saved params.");
        		// 直接返回本地保存的参数
        		if (callback != null) {
        			// Offline, the callback gets the params from the last successful fetch, or an
        			// empty map if there was none.
        			callback.requestComplete(getLiveParams());
        		}
        	}
    	}
		
		/**
		 * 保存最新的参数更新时间戳
		 * @param timestamp
		 */
		private void updateLastTimestamp(String timestamp) {
			SharedPreferences sp = context.getApplicationContext().getSharedPreferences("_TB_" + getConf().getAppId(), Context.MODE_PRIVATE);
			// Written only after a 200 response.
			sp.edit().putString("_TB_LAST_LIVEPARAM_REQUEST_TIMESTAMP", timestamp).commit();
		}
		
		/**
		 * 更新在线参数
		 * @param json
		 */
		@SuppressWarnings("unchecked")
		private void updateLiveParams(JSONObject json) {
			SharedPreferences sp = context.getApplicationContext().getSharedPreferences(TB_LIVE_PARAMS + getConf().getAppId(), Context.MODE_PRIVATE);
			Editor ed = sp.edit();
			// Clearing and committing first removes keys that the new response no longer has.
			ed.clear();
			ed.commit();
			// 更新到最新的参数
			try {
				for (Iterator<String> iter = json.keys(); iter.hasNext();) {
					String key = iter.next();
					// Each value is stored as a string; if reading one fails, the keys written
					// before it are still committed below.
					String value = json.getString(key);
					ed.putString(key, value);
				}
			} catch (Exception e) {
				Log.d(TinybeeLogger.TAG, "Live params persist error." + e);
			}
			ed.commit();
		}
	}

	/**
	 * 升级信息获取任务
	 *
	 */
	static class RequestUpdateTask extends EventTask {
		
		public RequestUpdateTask(Context context, LoggerConfiguration conf) {
			// Null event id, since updateInfo builds its own URL.
			super(context, conf, null);
		}

		@Override
		public void appendOfflineData(Context context) {
			// Overridden so update requests are never stored in the offline queue.
			Log.d(TinybeeLogger.TAG, "Update info task need not save.");
		}

		@Override
		public void consumeContent(String content) {
			try {
				JSONObject json = new JSONObject(content);
				// The required keys TITLE, VIEW, CONTENT, URL_TYPE, URL, VERSION and FORCE are
				// read before saving, so a missing one throws and nothing is saved; DELAY defaults
				// to 0. The update check then runs on the executor thread.
				TinybeeLogger.saveUpdateInfo(context, getConf().getAppId(), json.getString("TITLE"), json.getInt("VIEW"),
            			json.getString("CONTENT"), json.getInt("URL_TYPE"), json.getString("URL"), json.getInt("VERSION"),
            			json.getBoolean("FORCE"), json.has("DELAY") ? json.getInt("DELAY") : 0);
				// 开始自动更新流程
				TinybeeLogger.updateIfNeed(context, getConf());
			} catch (JSONException e) {
				Log.w(TinybeeLogger.TAG, "Invalid update info:" + e);
			}
		}
		
		/**
		 * 获取保存的上次更新时间戳
		 * @return
		 */
		private String getLastTimestamp() {
			// "0" until a request has got a 200, 304 or 404 response.
			SharedPreferences sp = context.getApplicationContext().getSharedPreferences("_TB_" + getConf().getAppId(), Context.MODE_PRIVATE);
			// 无时间戳默认为0，表示第一次进行app更新
			return sp.getString("_TB_LAST_UPDATE_TIMESTAMP", "0");
		}

		@Override
    	public void run() {
    		Log.w(TinybeeLogger.TAG, "run");
        	// Without a network or after a fatal error, no request is made and no update check
        	// happens.
        	if (Config.isConnect(context) && !isNetworkError()) {
        		Log.w(TinybeeLogger.TAG, "updateInfo");
        		updateInfo();
        	} else {
        		Log.d(TinybeeLogger.TAG, "Network disabled.");
        	}
    	}

		public void updateInfo() {
			HttpURLConnection conn = null;
    		try {
    			// Falls back to "1" if the package lookup fails.
    			String versioncode = "1";
    			try {
    				versioncode = String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				// The query carries the app id, the last check time, the package name and the
				// installed version code.
				URL url = new URL(Config.getUpdateInfoURL(getConf().isSandboxMode()) + "?appid="+ getConf().getAppId()
						+ "&timestamp=" + getLastTimestamp() + "&packagename=" + context.getPackageName() + "&versioncode=" + versioncode);
				Log.d(TinybeeLogger.TAG, "GET:" + url);
				conn = (HttpURLConnection) url.openConnection();
			    conn.setDoInput(true);  
			    conn.setRequestMethod("GET");  
			    conn.setUseCaches(false);
			    conn.setConnectTimeout(10 * 1000);
			    int statusCode = conn.getResponseCode();
			    Log.d(TinybeeLogger.TAG, "ResponseCode:" + statusCode);
		        // The check time is saved before the body is parsed, so a malformed body still
		        // counts as a completed check.
		        if (statusCode == 200) {
		        	// 保存最新的升级信息
		        	updateLastTimestamp(String.valueOf(Config.getTimeStamp()));
		        	consumeContent(read(conn.getInputStream(), "UTF-8"));
		        } else if (statusCode == 304) {
		        	updateLastTimestamp(String.valueOf(Config.getTimeStamp()));
		        	Log.d(TinybeeLogger.TAG, "Resource not modified.");
		        } else if (statusCode == 404) {
		        	// 404 means no update info: the time is saved, stored info is cleared, and the
		        	// flag stops a pending delayed window from showing.
		        	updateLastTimestamp(String.valueOf(Config.getTimeStamp()));
		        	Log.d(TinybeeLogger.TAG, "Update info not exist or disabled.");
		        	// 清空已保存的升级信息
		        	TinybeeLogger.clearUpdateInfo(context, getConf().getAppId());
		        	TinybeeLogger.mUpdateFromOpenToClose = true;
		        } else {
		        	throw new Exception("Invalid response:" + statusCode);
		        }
    		} catch (Exception e) {
    			e.printStackTrace();
    			// Failures go to retry; nothing is stored offline because appendOfflineData is
    			// overridden.
    			retry(3, true);
    		} finally {
    			if (conn != null) {
    				conn.disconnect();
    			}
    		}
    	}
		
		/**
		 * 保存最新的升级信息时间戳
		 * @param timestamp
		 */
		private void updateLastTimestamp(String timestamp) {
			SharedPreferences sp = context.getApplicationContext().getSharedPreferences("_TB_" + getConf().getAppId(), Context.MODE_PRIVATE);
			// Sent as the timestamp query value on the next updateInfo.
			sp.edit().putString("_TB_LAST_UPDATE_TIMESTAMP", timestamp).commit();
		}
	}
	
	/**
	 * Static helpers: hosts and URLs, device identifiers, and connectivity checks and toggles.
	 */
	public static final class Config {
		
		/**
		 * 请求各HOST地址，固定不变
		 */
		private static final String HOST = "http://tracker.example/";
		/**
		 * getHost returns this host when sandboxMode is true, HOST otherwise; every URL is the
		 * host plus a path.
		 */
		private static final String HOST_TEST = "http://test.vendor.example/tinybee/";
		
		/**
		 * Shared result of the last getNetwork call; an unrecognised network type returns the
		 * previous value.
		 */
		protected static String network = "";

		/**
		 * 基础权限检查方法
		 * @param permission
		 * @param ctx
		 * @return
		 */
		protected static boolean checkCallingPermission(String permission, Context ctx) {
			
			// True when the caller is this process; otherwise checks the permission of the IPC
			// caller.
			return Binder.getCallingPid() == android.os.Process.myPid() || ctx.checkCallingPermission(permission) == PackageManager.PERMISSION_GRANTED;
		}
		
		static String getAnalysisURL(boolean sandboxMode) {
			// With sandboxMode false this is HOST followed by "analysis/".
			return new StringBuilder().append(getHost(sandboxMode)).append("analysis/").toString();
		}
		
		static boolean testConnection() {
            // Always returns false.
            return false;
        }
		
		/**
	     * 获取AndroidID
	     * @param context
	     * @return
	     */
	    protected static String getAndroidID(Context context) {
	        // Settings.Secure ANDROID_ID.
	        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	        /**
	         * AndroidID获取方式二
	         */
	        if (androidId == null || "9774d56d682e549c".equals(androidId)) {
	            // When the id is null or equals a fixed value, the ro.serialno system property is
	            // read by reflection; any reflection failure keeps the earlier value.
	            try {
	                Class<?> c = Class.forName("android.os.SystemProperties");
	                Method get = c.getMethod("get", String.class);
	                androidId = (String) get.invoke(c, "ro.serialno");
	            } catch (Exception ignored) {
	            }
	        }
	        return androidId;
	    }
	    
		/**
		 * 获取移动网络连接的接入点名称
		 * @param context
		 * @return
		 */
		public static String getDataConnectionNetworkInfo(Context context) {
			// Returns null without the network-state permission or when the lookup throws, for
			// example when there is no mobile network info.
			if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
				Log.d(TAG, "ACCESS_NETWORK_STATE permission denied.");
				return null;
			} else {
				try {
					ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo mobileInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
					return mobileInfo.getExtraInfo();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// 默认返回空
				return null;
			}
		}
		
		protected static String getHost(boolean sandboxMode) {
			// The only place the sandbox flag picks a host.
			return sandboxMode ? HOST_TEST : HOST;
		}

		/**
	     * 获取手机的IMEI码
	     * @param context
	     * @return
	     */
	    protected static String getIMEI(Context context){
	    	try {
	            // A failure, such as a missing permission, gives "".
	            return getTelephonyManager(context).getDeviceId();
	    	} catch (Exception e) {
	    		e.printStackTrace();
	    		return "";
	    	}
	    }
	    
	    protected static String getIMSI(Context context){
	    	try {
	    		// Same "" fallback as getIMEI.
	    		return getTelephonyManager(context).getSubscriberId();
	    	} catch (Exception e) {
	    		e.printStackTrace();
	    		return "";
	    	}
	    }
	    
	    static String getLiveParamsURL(boolean sandboxMode) {
			// With sandboxMode false this is HOST followed by "customparameters/".
			return new StringBuilder().append(getHost(sandboxMode)).append("customparameters/").toString();
		}
	    
	    /**
	     * 获取手机的MAC地址
	     * @param context
	     * @return
	     */
	    protected static String getMAC(Context context) {
	    	try {
	    		 WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);  
	    	     // A null manager gives a null info, and the NullPointerException is caught,
	    	     // returning "".
	    	     WifiInfo info = (null == wifiMgr ? null : wifiMgr.getConnectionInfo());  
	    	     return info.getMacAddress();
	    	} catch (Exception e) {
	    		e.printStackTrace();
	    		return "";
	    	}
	    	
	    }
	    
	    protected static String getManufacturer() {
	        return Build.MANUFACTURER;
	    }
	    
	    protected static String getModel() {
	        return Build.MODEL;
	    }
	    
	    /**
	     * 获取当前网络名称：WIFI、移动网络的接入点名称或NONETWORK
	     * @param context
	     * @return
	     */
	    protected static String getNetwork(Context context) {
	    	// Returns "NONETWORK" when neither Wi-Fi nor mobile is reported connected.
	    	if (!isConnect(context)) {
	    		return "NONETWORK";
	    	} else {
	        	ConnectivityManager connectionManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo networkInfo = connectionManager.getActiveNetworkInfo();
				try {
					// A type name containing MOBILE gives the APN from extra info, and WIFI gives
					// "WIFI"; a null active network throws and gives "NONETWORK".
					if (networkInfo.getTypeName().toUpperCase().indexOf("MOBILE") != -1) {
						network = networkInfo.getExtraInfo();
					} else if (networkInfo.getTypeName().toUpperCase().indexOf("WIFI") != -1) {
						network = "WIFI";
					}
				}catch (Exception e){
					network = "NONETWORK";
				}
	        	return network;
	    	}
	    }
	    
	    /**
	     * 获取手机的Number
	     * @param context
	     * @return
	     */
	    protected static String getNumber(Context context) {
	    	 try {
	             // getLine1Number; a failure gives "".
	             return getTelephonyManager(context).getLine1Number();
	    	} catch (Exception e){
	    		e.printStackTrace();
	    		return "";
	    	}
	    }
	    
	    protected static String getOs() {
	        return "android";
	    }
	    
	    protected static String getOsVersion() {
	    	return Build.VERSION.RELEASE;
	    }
	    
	    protected static String getResolution(Context context) {
	    	DisplayMetrics dm = new DisplayMetrics();  
	    	((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);  
	    	// Width then height in pixels, for example "1080*1920".
	    	return new StringBuilder().append(dm.widthPixels).append("*")
					.append(dm.heightPixels).toString();
	    }
	    
	    private static TelephonyManager getTelephonyManager(Context ctx) {
	    	
	    	return (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
	    }

	    protected static long getTimeStamp() {
			// Milliseconds since the epoch; used for event times, the runtime and the request
			// stamps.
			return System.currentTimeMillis();
		}
	    
	    static String getUpdateInfoURL(boolean sandboxMode) {
			// With sandboxMode false this is HOST followed by "update/info".
			return new StringBuilder().append(getHost(sandboxMode)).append("update/info").toString();
		}
	    
		public static final boolean isConnect(Context ctx) {
			
			// Both checks return true when their permission is missing, so an app without those
			// permissions is always treated as connected.
			return isWifiConnect(ctx) || isDataConnect(ctx);
		}

		/**
		 * 是否移动网络已连接，无权限检查时视为已连接
		 * @param ctx
		 * @return
		 */
		public static boolean isDataConnect(Context ctx) {
			
			// Stays true when the permission is missing.
			boolean isConnected = true;
			
			if (ctx.checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
				Log.d(TAG, "ACCESS_NETWORK_STATE permission denied.");
			} else {
				// Otherwise false unless mobile is connected or connecting, or telephony reports
				// data connected; an exception also leaves it false.
				isConnected = false;
				try {
					ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo mobileInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
					if (mobileInfo.isConnectedOrConnecting() || getTelephonyManager(ctx).getDataState() == TelephonyManager.DATA_CONNECTED) {
						Log.d(TAG, "mobile is connected. Type:" + mobileInfo.getTypeName() + " APN:" + mobileInfo.getExtraInfo());
						isConnected = true;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return isConnected;
		}
	
		/**
		 * 是否WIFI已连接，无权限检查时视为已连接
		 * @param ctx
		 * @return
		 */
		public static boolean isWifiConnect(Context ctx) {
			
			// Stays true when the permission is missing.
			boolean isConnected = true;
			
			if (ctx.checkCallingOrSelfPermission(Manifest.permission.ACCESS_WIFI_STATE) != PackageManager.PERMISSION_GRANTED) {
				Log.d(TAG, "ACCESS_WIFI_STATE permission denied.");
			} else {
				try {
					ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
					// A null info throws, and the catch sets false.
					isConnected = info.isConnected();
				} catch (Exception e) {
					e.printStackTrace();
					isConnected = false;
				}
			}
	 		
	 		return isConnected;
		}
		
		protected static final String replace(String str, String src, String des) {
			
			try {
				
				// A null str throws, is logged, and null is returned unchanged.
				str = str.replace(src, des);
			} catch (Exception e) {
				
				android.util.Log.e(TAG, "Config.replace()出错:" + e.getMessage());
			}
			
			return str;
		}
		
		/**
		 * Toggle the state of data connectivity within the device.
		 * 
		 * @param enabled boolean set enabled or disabled.
		 * @throws SecurityException
		 * @throws NoSuchFieldException
		 * @throws IllegalArgumentException
		 * @throws IllegalAccessException
		 * @throws NoSuchMethodException
		 * @throws ClassNotFoundException
		 * @throws InvocationTargetException
		 */
		public static void setMobileDataEnabled(Context context, boolean enabled) throws SecurityException,
				NoSuchFieldException, IllegalArgumentException, IllegalAccessException, NoSuchMethodException,
				ClassNotFoundException, InvocationTargetException {
			
			Log.d(TinybeeLogger.TAG, "SDK_INT is " + Build.VERSION.SDK_INT);
			
			// API 9 and up call setMobileDataEnabled by reflection on the ConnectivityManager's
			// mService field; older versions switch data through the ITelephony object from
			// getITelephony.
			if (Build.VERSION.SDK_INT >= 9) {
				
				ConnectivityManager conman = (ConnectivityManager) context
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				Field iConnectivityManagerField = Class.forName(conman.getClass().getName()).getDeclaredField("mService");
				iConnectivityManagerField.setAccessible(true);
				Object iConnectivityManager = iConnectivityManagerField.get(conman);
				Class<?> iConnectivityManagerClass = Class.forName(iConnectivityManager
						.getClass().getName());
				Method setMobileDataEnabledMethod = iConnectivityManagerClass
						.getDeclaredMethod("setMobileDataEnabled", Boolean.TYPE);
				setMobileDataEnabledMethod.setAccessible(true);
				setMobileDataEnabledMethod.invoke(iConnectivityManager, enabled);
				
			} else {
				
	            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);    
	            
	            // These checks only log; the switch below runs in every case.
	            if(telephonyManager.getDataState() == TelephonyManager.DATA_CONNECTED && enabled) {
	                //当前已经打开了数据连接  
	            	Log.d(TinybeeLogger.TAG, "Already enable. No need to turn on data connection.");
	            } else if(telephonyManager.getDataState() != TelephonyManager.DATA_CONNECTED && !enabled) {
	                //当前数据连接已断开  
	            	Log.d(TinybeeLogger.TAG, "Already disable. No need to turn off data connection.");
	            } 
				
	            //首先取得ITelephony对象  
	            Class<?> telephonyManagerClass = Class.forName(telephonyManager.getClass().getName());    
	            Method getITelephonyMethod = telephonyManagerClass.getDeclaredMethod("getITelephony"); 
	            getITelephonyMethod.setAccessible(true);  
	            Object ITelephonyStub = getITelephonyMethod.invoke(telephonyManager); 
	          
	            //取得ITelephony类
	            Class<?> ITelephonyClass = Class.forName(ITelephonyStub.getClass().getName());
	            Method dataConnSwitchmethod;
	            // Picks disableDataConnectivity or enableDataConnectivity by name from the
	            // ITelephony class.
	            if (!enabled) {
	            	dataConnSwitchmethod = ITelephonyClass.getDeclaredMethod("disableDataConnectivity");
	            	Log.d(TinybeeLogger.TAG, "Ready to disable data connection state.");
	            } else {
	            	dataConnSwitchmethod = ITelephonyClass.getDeclaredMethod("enableDataConnectivity"); 
	            	Log.d(TinybeeLogger.TAG, "Ready to enable data connection state.");
	            }
	            dataConnSwitchmethod.setAccessible(true);  
	            dataConnSwitchmethod.invoke(ITelephonyStub);
	            Log.d(TinybeeLogger.TAG, "Success change data connection state.");
			}
			
			// 留给系统改变状态的时间
			SystemClock.sleep(2000);
		}
		
		/**
		 * Enable/disable Wifi
		 * 
		 * @param context
		 * @param on true for enable, false for disable
		 */
		public static void setWifiEnabled(Context context, boolean on) {
			WifiManager wManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			// The sleep that follows blocks the calling thread for 2 seconds in both setters.
			wManager.setWifiEnabled(on);
			// 留给系统改变状态的时间
			SystemClock.sleep(2000);
		}

	}
	
}
