/*
 * Stores and reads values in the private SharedPreferences file share_data. On put, the typed
 * accessor is chosen from the runtime class of the value; on get, from the class of the default.
 * put saves with apply, so the disk write happens asynchronously.
 */
package com.velsavo.android.jn.driver.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences 存取, 按值的类型选择存取方法
 */
public class SPUtils {
	public static final String FILE_NAME = "share_data";

	/**
	 * value 为 null 时删除该 key; 不支持的类型按 toString 存为字符串
	 */
	public static void put(Context context, String key, Object value) {
		SharedPreferences.Editor editor = getSp(context).edit();
		if (value == null) {
			editor.remove(key);
		} else if (value instanceof String) {
			editor.putString(key, (String) value);
		} else if (value instanceof Integer) {
			editor.putInt(key, (Integer) value);
		} else if (value instanceof Boolean) {
			editor.putBoolean(key, (Boolean) value);
		} else if (value instanceof Float) {
			editor.putFloat(key, (Float) value);
		} else if (value instanceof Long) {
			editor.putLong(key, (Long) value);
		} else {
			// For example, a Double 1.5 is stored as the string "1.5" and later reads back as a
			// String.
			editor.putString(key, value.toString());
		}
		editor.apply();
	}

	/**
	 * 按默认值的类型读取; 默认值为 null 或其它类型时返回存的原值 (没有则返回默认值)
	 */
	public static Object get(Context context, String key, Object defaultValue) {
		SharedPreferences sp = getSp(context);
		// The default's type picks the getter; if the stored value has a different type, the typed
		// getter throws ClassCastException.
		if (defaultValue instanceof String) {
			return sp.getString(key, (String) defaultValue);
		} else if (defaultValue instanceof Integer) {
			return sp.getInt(key, (Integer) defaultValue);
		} else if (defaultValue instanceof Boolean) {
			return sp.getBoolean(key, (Boolean) defaultValue);
		} else if (defaultValue instanceof Float) {
			return sp.getFloat(key, (Float) defaultValue);
		} else if (defaultValue instanceof Long) {
			return sp.getLong(key, (Long) defaultValue);
		}
		// Untyped path: getAll returns whatever type was stored, for example an Integer for a key
		// saved with put(key, 3).
		Object value = sp.getAll().get(key);
		return value != null ? value : defaultValue;
	}

	private static SharedPreferences getSp(Context context) {
		return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
	}
}
