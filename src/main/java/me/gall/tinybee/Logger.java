/*
 * Contract for event logging: sends named events, optionally with string parameters, and follows
 * activity pause and resume.
 */
package me.gall.tinybee;

import android.content.Context;

import java.util.Map;

/**
 * Tinybee日志接口
 */
public interface Logger {

	void send(String eventId);

	void send(String eventId, Map<String, String> params);

	void onPause(Context context);

	void onResume(Context context);

	/**
	 * 本次app数据统计结束
	 */
	void finish();
}
