/*
 * On each keep-alive broadcast, starts CIMPushService with the keep-alive action and the host and
 * port saved in CIMDataConfig, so the service always has an address to reconnect to.
 */
package com.velsavo.android.jn.driver.message.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 保活定时器的接收者: 让 CIMPushService 检查连接, 断开时用保存的地址重连
 */
public class KeepAliveReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Intent serviceIntent = new Intent(context, CIMPushService.class);
		serviceIntent.putExtra(CIMPushManager.SERVICE_ACTION, CIMPushManager.ACTION_CONNECTION_KEEPALIVE);
		// The address is read when the broadcast arrives, so one saved by a later init is picked
		// up.
		serviceIntent.putExtra(CIMDataConfig.KEY_CIM_SERVIER_HOST,
				CIMDataConfig.getString(context, CIMDataConfig.KEY_CIM_SERVIER_HOST));
		serviceIntent.putExtra(CIMDataConfig.KEY_CIM_SERVIER_PORT,
				CIMDataConfig.getInt(context, CIMDataConfig.KEY_CIM_SERVIER_PORT));
		context.startService(serviceIntent);
	}
}
