/*
 * Receives the online parameters as string pairs once their request completes.
 */
package me.gall.tinybee;

import java.util.Map;

/**
 * 在线参数请求完成回调
 */
public interface OnlineParamCallback {

	void requestComplete(Map<String, String> params);
}
