/*
 * Wraps one private SharedPreferences file of string entries. save writes synchronously with
 * commit, and delete removes an Item's trimmed key only when its state is CONNEC_SUCCESS.
 */
package cn.solrelin.android.pay.common;

import android.content.Context;
import android.content.SharedPreferences;

import cn.solrelin.android.pay.connec.Item;

import java.util.Set;

public class PreferUtil {
	
	private final static String PREFER_FILE = "solrelin_pay.src";

	public static void save(Context context, String key, String value){
		SharedPreferences pref = context.getSharedPreferences(PREFER_FILE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		// Concatenation turns a null key into the string "null".
		editor.putString(key+"", value);
		editor.commit();
	}
	
	public static void delete(Context context, Item item){
		if(item.getState() == Constant.CONNEC_SUCCESS){
			SharedPreferences pref = context.getSharedPreferences(PREFER_FILE, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();
			editor.remove(item.getKey().trim());
			editor.commit();
		}
	}
	
	public static Set<String> getAllKey(Context context){
		SharedPreferences pref = context.getSharedPreferences(PREFER_FILE, Context.MODE_PRIVATE);
		return pref.getAll().keySet();
	}
	
	
	public static String getValue(Context context, String key){
		SharedPreferences pref = context.getSharedPreferences(PREFER_FILE, Context.MODE_PRIVATE);
		// Returns null when the key is absent.
		return pref.getString(key, null);
	}
}
