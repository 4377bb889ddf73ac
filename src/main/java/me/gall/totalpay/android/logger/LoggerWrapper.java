/*
 * Forwards statistics events and activity lifecycle calls to a logger library reached only through
 * reflection, with no compile-time reference to its classes. initTinybeeLogger must run first: it
 * calls a static getLogger on the manager class and keeps the returned object in the shared static
 * logger field. Every other method returns silently while that field is null. Otherwise each call
 * looks up the target method on the logger class again and invokes it on the stored object. Any
 * exception, including a class that cannot be found, is logged as a warning and swallowed, and the
 * one-value overloads wrap their input in a one-entry map for the map overload.
 */
package me.gall.totalpay.android.logger;

import android.content.Context;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * 统计
 *
 */
public final class LoggerWrapper {
    private static final String LOG_TAG = "Logger";
    /**
     * Null until initTinybeeLogger succeeds; while null, every send, resume and pause call does
     * nothing.
     */
    private static Object logger;

    /**
     * These parameter arrays are passed to getMethod and must match the target signatures exactly,
     * so primitive boolean.class differs from Boolean.class.
     */
    private static final Class<?>[] onResumeParams = new Class<?>[]{Context.class};
    private static final Class<?>[] onPauseParams = new Class<?>[]{Context.class};
    private static final Class<?>[] sendParams = new Class<?>[]{String.class};
    private static final Class<?>[] sendMapParams = new Class<?>[]{String.class,
            Map.class};
    private static final Class<?>[] getLoggerParams = new Class<?>[]{
            Context.class, String.class, String.class, String.class,
            boolean.class};

    /** 初始化 Logger
     *
     * @param appid: 应用ID
     * @param userid 渠道ID
     */
    public static void initTinybeeLogger(Context context, String appid, String userid,
    		String packageName, boolean buyEnabled) {
        try {
            Class<?> clazzLoggerManager = Class
                    .forName("me.gall.tinybee.LoggerManager");
            Method mgetLogger = clazzLoggerManager.getMethod("getLogger",
            		getLoggerParams);
            // The receiver is null because getLogger is invoked as a static method; the five
            // arguments follow the getLoggerParams order.
            logger = mgetLogger.invoke(null, context, appid, userid, packageName,
                    buyEnabled);
        } catch (Exception e) {
            // On any failure the logger field keeps its previous value, so later calls stay no-ops
            // if it was never set.
            Log.w(LOG_TAG, e);
        }
    }

    static void log(Context context, String event) {
        if (logger == null) {
            return;
        } else {
            try {
                Class<?> clazzLogger = Class.forName("me.gall.tinybee.Logger");
                Method msend = clazzLogger.getMethod("send", sendParams);
                msend.invoke(logger, event);
            } catch (Exception e) {
                Log.w(LOG_TAG, e);
            }
        }
    }

    /**
     * Wraps the value under the fixed key "value", so event "X" with value "5" is sent as X with
     * map {value=5}.
     */
    static void log(Context context, String event, String value) {
        if (logger == null) {
            return;
        } else {
            try {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("value", value);

                LoggerWrapper.log(context, event, map);
            } catch (Exception e) {
                Log.w(LOG_TAG, e);
            }
        }
    }

    /**
     * There is no null check here; the map overload returns early when no logger exists.
     */
    static void log(Context context, String event, String key, String value) {
        HashMap<String, String> mapValue = new HashMap<String, String>();
        mapValue.put(key, value);
        LoggerWrapper.log(context, event, mapValue);
    }

    static void log(Context context, String event, Map<String, String> map) {
        if (logger == null) {
            return;
        } else {
            try {
                Class<?> clazzLogger = Class.forName("me.gall.tinybee.Logger");
                Method msend = clazzLogger.getMethod("send",
                        sendMapParams);
                msend.invoke(logger, event, map);
            } catch (Exception e) {
                Log.w(LOG_TAG, e);
            }
        }
    }

    /**
     * Finishing is reported the same way as pausing.
     */
    public static void finish(Context context) {
        pause(context);
    }

    public static void resume(Context context) {
        if (logger == null) {
            return;
        } else {
            try {
                Class<?> clazzLogger = Class.forName("me.gall.tinybee.Logger");
                Method mresume = clazzLogger.getMethod("onResume",
                        onResumeParams);

                mresume.invoke(logger, context);
            } catch (Exception e) {
                Log.w(LOG_TAG, e);
            }
        }
    }

    public static void pause(Context context) {
        if (logger == null) {
            return;
        } else {
            try {
                Class<?> clazzLogger = Class.forName("me.gall.tinybee.Logger");
                Method mpause = clazzLogger.getMethod("onPause",
                        onPauseParams);
                mpause.invoke(logger, context);
            } catch (Exception e) {
                Log.w(LOG_TAG, e);
            }
        }
    }
}
