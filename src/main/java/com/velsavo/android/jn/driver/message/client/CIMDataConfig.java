/*
 * Reads and writes the push client's settings in the private SharedPreferences file CONFIG_NAME. A
 * missing key returns a fixed default (false, null or 0), and every setter saves with apply.
 * CIMPushManager and KeepAliveReceiver also use these keys as Intent extra names.
 */
package com.velsavo.android.jn.driver.message.client;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 推送客户端的配置 (SharedPreferences "CIM_CONFIG"); key 同时用作 CIMPushService 的 intent extra 名
 */
public class CIMDataConfig {
	public static final String CONFIG_NAME = "CIM_CONFIG";

	/** 推送服务已被销毁 */
	public static final String KEY_CIM_DESTORYED = "cim_destoryed";
	/** 手动停止推送 */
	public static final String KEY_MANUAL_STOP = "cim_manual_stop";
	/** 绑定的账号 */
	public static final String KEY_ACCOUNT = "cim_account";
	/**
	 * Host and port saved by CIMPushManager.init and read again for reconnects and keep-alive.
	 */
	public static final String KEY_CIM_SERVIER_HOST = "cim_server_host";
	public static final String KEY_CIM_SERVIER_PORT = "cim_server_port";

	public static boolean getBoolean(Context context, String key) {
		return getSp(context).getBoolean(key, false);
	}

	public static void putBoolean(Context context, String key, boolean value) {
		// apply writes to disk asynchronously, but a read right after it in the same process
		// already sees the new value.
		getSp(context).edit().putBoolean(key, value).apply();
	}

	public static String getString(Context context, String key) {
		// Returns null for a host that was never saved.
		return getSp(context).getString(key, null);
	}

	public static void putString(Context context, String key, String value) {
		getSp(context).edit().putString(key, value).apply();
	}

	public static int getInt(Context context, String key) {
		// Returns 0 for a port that was never saved.
		return getSp(context).getInt(key, 0);
	}

	public static void putInt(Context context, String key, int value) {
		getSp(context).edit().putInt(key, value).apply();
	}

	private static SharedPreferences getSp(Context context) {
		return context.getSharedPreferences(CONFIG_NAME, Context.MODE_PRIVATE);
	}
}
