/*
 * Static entry points for the push client. Each call records the state it needs in CIMDataConfig,
 * then starts CIMPushService with an Intent whose SERVICE_ACTION extra names the operation. init
 * saves host and port and clears the destroyed flag before asking for a connection. destory sets
 * that flag, and from then on sendRequest returns without starting the service until init runs
 * again.
 */
package com.velsavo.android.jn.driver.message.client;

import android.content.Context;
import android.content.Intent;

import com.x2s.nio.mutual.SentBody;

/**
 * 推送客户端入口: 通过 startService 把操作交给 CIMPushService
 */
public class CIMPushManager {
	/** CIMPushService 按这个 extra 的值区分操作 */
	public static final String SERVICE_ACTION = "cim_service_action";

	/**
	 * These are the values of the SERVICE_ACTION extra that CIMPushService compares against.
	 */
	public static final String ACTION_CONNECTION = "cim_action_connection";
	public static final String ACTION_SENDREQUEST = "cim_action_sendrequest";
	/** ACTION_SENDREQUEST 时 SentBody 所在的 extra */
	public static final String KEY_SEND_BODY = "cim_key_send_body";
	public static final String ACTION_DISCONNECTION = "cim_action_disconnection";
	public static final String ACTION_DESTORY = "cim_action_destory";
	public static final String ACTION_CONNECTION_STATUS = "cim_action_connection_status";
	public static final String ACTION_CONNECTION_KEEPALIVE = "cim_action_connection_keepalive";

	/**
	 * 保存服务器地址并连接
	 */
	public static void init(Context context, String host, int port) {
		CIMDataConfig.putString(context, CIMDataConfig.KEY_CIM_SERVIER_HOST, host);
		CIMDataConfig.putInt(context, CIMDataConfig.KEY_CIM_SERVIER_PORT, port);
		// Clearing this flag is what lets sendRequest work again after destory.
		CIMDataConfig.putBoolean(context, CIMDataConfig.KEY_CIM_DESTORYED, false);

		Intent serviceIntent = new Intent(context, CIMPushService.class);
		serviceIntent.putExtra(CIMDataConfig.KEY_CIM_SERVIER_HOST, host);
		serviceIntent.putExtra(CIMDataConfig.KEY_CIM_SERVIER_PORT, port);
		serviceIntent.putExtra(SERVICE_ACTION, ACTION_CONNECTION);
		context.startService(serviceIntent);
	}

	/**
	 * 用保存的服务器地址重新连接
	 */
	public static void init(Context context) {
		// With no saved address this passes null and 0, the CIMDataConfig defaults.
		String host = CIMDataConfig.getString(context, CIMDataConfig.KEY_CIM_SERVIER_HOST);
		int port = CIMDataConfig.getInt(context, CIMDataConfig.KEY_CIM_SERVIER_PORT);
		init(context, host, port);
	}

	/**
	 * 发送请求; 推送已销毁或手动停止时不发送
	 */
	public static void sendRequest(Context context, SentBody body) {
		boolean isDestoryed = CIMDataConfig.getBoolean(context, CIMDataConfig.KEY_CIM_DESTORYED);
		boolean isManualStop = CIMDataConfig.getBoolean(context, CIMDataConfig.KEY_MANUAL_STOP);
		// The request is dropped with no callback when either flag is set.
		if (isDestoryed || isManualStop) {
			return;
		}
		Intent serviceIntent = new Intent(context, CIMPushService.class);
		// Passing the body as an Intent extra requires SentBody to be Serializable or Parcelable.
		serviceIntent.putExtra(KEY_SEND_BODY, body);
		serviceIntent.putExtra(SERVICE_ACTION, ACTION_SENDREQUEST);
		context.startService(serviceIntent);
	}

	/**
	 * 销毁推送服务
	 */
	public static void destory(Context context) {
		// The flag is stored before the Intent goes out, so sendRequest calls made right after
		// this already see it.
		CIMDataConfig.putBoolean(context, CIMDataConfig.KEY_CIM_DESTORYED, true);
		Intent serviceIntent = new Intent(context, CIMPushService.class);
		serviceIntent.putExtra(SERVICE_ACTION, ACTION_DESTORY);
		context.startService(serviceIntent);
	}
}
