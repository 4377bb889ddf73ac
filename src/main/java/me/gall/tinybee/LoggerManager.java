/*
 * Keeps one TinybeeLogger per appId in a static map, created and initialised the first time
 * getLogger sees that appId. Static fields track the channel of the latest request. Every method
 * synchronizes on the class, so creation, channel updates and forceFinish never interleave.
 */
package me.gall.tinybee;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Tinybee日志管理类，每个appId对应一个日志实例，只初始化一次
 */
public class LoggerManager {

	private static final Map<String, TinybeeLogger> loggers = new HashMap<String, TinybeeLogger>();

	/**
	 * 当前频道Id
	 */
	private static String currentCid;

	/**
	 * 当前频道码
	 */
	private static String currentChannelName;

	public static synchronized Logger getLogger(Context context, String appId, String channelId, String channelName, boolean sandboxMode) {
		// The current channel is overwritten on every call, even when an existing logger is
		// returned; the configuration that logger was built with stays as it was.
		currentCid = channelId;
		currentChannelName = channelName;
		TinybeeLogger logger = loggers.get(appId);
		if (logger == null) {
			// The sandbox flag is committed to this appId's preferences before the logger is
			// constructed and initialised.
			context.getApplicationContext().getSharedPreferences("_TB_" + appId, Context.MODE_PRIVATE).edit().putBoolean("_TB_SANDBOX", sandboxMode).commit();
			logger = new TinybeeLogger(context, new LoggerConfiguration(appId, channelId, channelName, sandboxMode));
			loggers.put(appId, logger);
			logger.init();
		}
		return logger;
	}

	/**
	 * 清除当前频道参数
	 */
	public static synchronized void clear() {
		currentCid = null;
		currentChannelName = null;
	}

	public static synchronized String getCurrentCid() {
		return currentCid;
	}

	public static synchronized String getCurrentChannelName() {
		return currentChannelName;
	}

	/**
	 * 强制升级未完成时结束统计并退出应用
	 */
	public static synchronized void forceFinish() {
		for (TinybeeLogger logger : loggers.values()) {
			logger.finish();
		}
		loggers.clear();
		// Kills the app's own process after every logger has finished, so no code after this call
		// runs.
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	public static class LoggerConfiguration {

		private final String appId;
		private final String channelId;
		private final String channelName;
		private final boolean sandboxMode;

		LoggerConfiguration(String appId, String channelId, String channelName, boolean sandboxMode) {
			this.appId = appId;
			this.channelId = channelId;
			this.channelName = channelName;
			this.sandboxMode = sandboxMode;
		}

		public String getAppId() {
			return appId;
		}

		public String getChannelId() {
			return channelId;
		}

		public String getChannelName() {
			return channelName;
		}

		public boolean isSandboxMode() {
			return sandboxMode;
		}
	}
}
