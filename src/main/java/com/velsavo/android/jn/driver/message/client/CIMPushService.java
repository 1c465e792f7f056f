/*
 * Runs a background Android service that owns the push connection through CIMConnectorManager and
 * turns start commands into connect, send, disconnect, status, keep-alive or shutdown calls on it.
 * onCreate first registers a connectivity receiver and then schedules a repeating five-minute
 * wakeup alarm aimed at KeepAliveReceiver. After that, onStartCommand dispatches on the action
 * extra. As the connection listener, the service forwards received messages, replies and closure
 * to DriverMainActivity as new-task intents. It reacts to closure, connect failures, send failures
 * and network changes by calling CIMPushManager.init again, either at once or after 30 seconds.
 * Location callbacks store the fix on the driver record and upload it after converting it with
 * PositionUtil.gcj02_To_Bd09.
 */
package com.velsavo.android.jn.driver.message.client;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.velsavo.android.jn.driver.DriverApplication;
import com.velsavo.android.jn.driver.DriverMainActivity;
import com.velsavo.android.jn.driver.R;
import com.velsavo.android.jn.driver.control.CommunicationHelper;
import com.velsavo.android.jn.driver.location.PositionEntity;
import com.velsavo.android.jn.driver.message.ui.SystemMessageActivity;
import com.velsavo.android.jn.driver.model.DriverInfo;
import com.wyjy.nio.bean.Gps;
import com.wyjy.nio.constant.PositionUtil;
import com.x2s.nio.mutual.Message;
import com.x2s.nio.mutual.ReplyBody;
import com.x2s.nio.mutual.SentBody;

import java.util.List;

/**
 * 推送服务
 * 实现接口
 */
public class CIMPushService extends Service implements OnCIMMessageListener{
	private BroadcastReceiver broadcastReceiver;

	/**
	 * Kept as fields so the shutdown action can cancel the same repeating alarm and PendingIntent
	 * that onCreate set up.
	 */
	AlarmManager alarmManager;
    PendingIntent keepAlivePendingIntent;
    /**
     * Lets a client bound in the same process through onBind get this service instance directly.
     */
    public class LocalBinder extends Binder { 
		public CIMPushService getService() { 
			return CIMPushService.this; 
		} 
	 }
    /**
     * Keys for the extras this service puts on the intents it sends to DriverMainActivity.
     */
    public static final String REPLYBODY = "replybody";
    public static final String MESSAGE = "message";
	public static final String ORDERID = "orderid";
	public static final String COMMAND = "command";
	public static final String CODE = "code";
	private IBinder binder = new LocalBinder();
    CIMConnectorManager manager;
	public static final int NOTIFY_ID = 999;
	private NotificationManager notificationManager;

	/**
	 * Any message posted here re-runs CIMPushManager.init; onConnectionFailed uses it to schedule
	 * a delayed reconnect.
	 */
	Handler connectionHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			CIMPushManager.init(CIMPushService.this);
		};
	};
	
	@Override
	public void onCreate() {
		 //广播注册
        initBroadcastReceiver();
		// 连接服务器
		manager = CIMConnectorManager.getManager(this);

        // FLAG_CANCEL_CURRENT replaces any earlier keep-alive PendingIntent for KeepAliveReceiver,
        // so the alarm below fires the fresh one.
        keepAlivePendingIntent = PendingIntent.getBroadcast(this, 0, new Intent(this, KeepAliveReceiver.class), PendingIntent.FLAG_CANCEL_CURRENT);  
		alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		// The first alarm fires 5*60*1000 = 300000 ms (five minutes) after creation and then
		// repeats every 300000 ms. RTC_WAKEUP wakes the device for each one.
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,System.currentTimeMillis() + 5*60*1000, 5*60*1000, keepAlivePendingIntent);  
	}

	private LocalBroadcastManager mLocalBroadcastManager;
    public void initBroadcastReceiver() {
    	 mLocalBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
    	//注册广播
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
        		// Only connectivity changes are handled here. getActiveNetworkInfo returns null
        		// when no network is active, which tells onDevicesNetworkChanged to skip
        		// reconnecting.
        		if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
        			ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
                    onDevicesNetworkChanged(activeNetInfo);// 网络状态改变
        		}
            }
        };
        //监听网络状态
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // The same receiver is registered both with the local broadcast manager and with the
        // system; onDestroy unregisters it from both.
        mLocalBroadcastManager.registerReceiver(broadcastReceiver, intentFilter);
        registerReceiver(broadcastReceiver, intentFilter);
    }
	@Override
	public void onDestroy() {
		super.onDestroy();
		//取消广播注册
        if (mLocalBroadcastManager != null)
        {
            mLocalBroadcastManager.unregisterReceiver(broadcastReceiver);
            unregisterReceiver(broadcastReceiver);
        }
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent is replaced with a connect request carrying the stored host and port.
		if (intent == null) {
			intent = new Intent();
			intent.putExtra(CIMPushManager.SERVICE_ACTION, CIMPushManager.ACTION_CONNECTION);
			// When the system passes no intent, the host and port come from CIMDataConfig storage,
			// so the service reconnects to the last configured server.
			String host = CIMDataConfig.getString(this, CIMDataConfig.KEY_CIM_SERVIER_HOST);
			int port = CIMDataConfig.getInt(this, CIMDataConfig.KEY_CIM_SERVIER_PORT);
			intent.putExtra(CIMDataConfig.KEY_CIM_SERVIER_HOST, host);
			intent.putExtra(CIMDataConfig.KEY_CIM_SERVIER_PORT, port);
		}
		
		// The action extra picks which of the following independent checks runs; an action
		// matching none of them does nothing but still returns START_REDELIVER_INTENT.
		final String action = intent.getStringExtra(CIMPushManager.SERVICE_ACTION);
		
		if (CIMPushManager.ACTION_CONNECTION.equals(action)) {// 连接
			String host = intent.getStringExtra(CIMDataConfig.KEY_CIM_SERVIER_HOST);
			// The port falls back to 23456 when the intent carries no port extra.
			int port = intent.getIntExtra(CIMDataConfig.KEY_CIM_SERVIER_PORT, 23456);
			manager.connect(host, port);
		}
		
		if (CIMPushManager.ACTION_SENDREQUEST.equals(action)) {// 发送请求
			SentBody sentBody = (SentBody) intent.getSerializableExtra(CIMPushManager.KEY_SEND_BODY);
			manager.send(sentBody);
		}
		
		if (CIMPushManager.ACTION_DISCONNECTION.equals(action)) {// 断开连接
			manager.closeSession();
		}
		
		if (CIMPushManager.ACTION_DESTORY.equals(action)) {// 销毁推送服务
	        // The alarm and its PendingIntent are cancelled first so KeepAliveReceiver stops
	        // firing; then the connector is released, the service stops and the whole process is
	        // killed.
	        alarmManager.cancel(keepAlivePendingIntent);  
	        keepAlivePendingIntent.cancel();
			manager.destroy();
			stopSelf();
			android.os.Process.killProcess(android.os.Process.myPid());
		}
		
		if (CIMPushManager.ACTION_CONNECTION_STATUS.equals(action)) {// 连接状态
			manager.deliverIsConnected();
		}
		
		if (CIMPushManager.ACTION_CONNECTION_KEEPALIVE.equals(action)) {// 连接保持
			// Keep-alive reconnects only when the connector reports it is disconnected, using the
			// host and port carried in the intent (port 23456 by default).
			if (!manager.isConnected()) {
				Log.d(CIMPushService.class.getSimpleName(), "isConnected() = false ");
					String host = intent.getStringExtra(CIMDataConfig.KEY_CIM_SERVIER_HOST);
					int port = intent.getIntExtra(CIMDataConfig.KEY_CIM_SERVIER_PORT, 23456);
					manager.connect(host, port);
			} else {
				Log.d(CIMPushService.class.getSimpleName(), "isConnected() = true ");
			}
		}
		// If the process is killed, the system restarts the service and redelivers the last
		// intent, so the pending command runs again.
		return START_REDELIVER_INTENT;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
	
	@Override
	public void onMessageReceived(Message message) {
		// A pushed message is passed to DriverMainActivity as the Serializable MESSAGE extra.
		// FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service context.
		Intent i = new Intent(this, DriverMainActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		Bundle bundle = new Bundle();
		bundle.putSerializable(MESSAGE, message);
		i.putExtras(bundle);
		startActivity(i);
	}

	@Override
	public void onReplyReceived(ReplyBody reply) {
		Log.e("zhenghonglin", "main onReplyReceived");
		// Replies take the same route as messages but travel under the REPLYBODY key.
		Intent i = new Intent(this, DriverMainActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		Bundle bundle = new Bundle();
		bundle.putSerializable(REPLYBODY, reply);
		i.putExtras(bundle);
		startActivity(i);

	}

	@Override
	public void onConnectionStatus(boolean connected) {
		
	}

	@Override
	public void onConnectionSucceed() {
		// The cached driver info is handed to DriverMainActivity.setAccount after every successful
		// connection.
		DriverApplication myApplication = (DriverApplication)getApplication();
		DriverMainActivity.setAccount(getApplication(), myApplication.getDriverInfo(this));
	}

	@Override
	public void onUncaughtException(Throwable e) {
		
	}

	@Override
	public void onSentSucceed(SentBody sent) {
		// Heartbeats and bodies whose "sendkey" is "108" go through silently; every other
		// successful send is printed to standard output.
		if (!sent.getKey().equals("heartbeat") && !"108".equals(sent.get("sendkey"))) {
			System.out.println("------->> " + sent);
		}
	}

	@Override
	public void onSentFailed(Exception e, SentBody body) {
		// A disabled session triggers a fresh init; any other failure resubmits the same body
		// through CIMPushManager.sendRequest.
		if (e instanceof CIMSessionDisableException) {// 提示重连
			CIMPushManager.init(this);
		} else {
			CIMPushManager.sendRequest(this, body);// 补发
		}
	}

	@Override
	public void dispatchConnectionClosed() {
		// 当网络状态可用时，直接进行重连
        if (CIMConnectorManager.netWorkAvailable(this)) {
        	CIMPushManager.init(this);
        }
        onConnectionClosed();
	}

	@Override
	public void onConnectionFailed(Exception e) {
		// 当网络状态可用时，延迟30秒进行重连
        if (CIMConnectorManager.netWorkAvailable(this)) {
        	connectionHandler.sendMessageDelayed(connectionHandler.obtainMessage(), 30 * 1000);
        }
	}
	
	private void onDevicesNetworkChanged(NetworkInfo activeNetInfo) {
		if (activeNetInfo != null) {// 当有可用网络时，直接进行连接
			CIMPushManager.init(this);
		}
		// onNetworkChanged is an empty hook that runs after the reconnect decision, including when
		// activeNetInfo is null.
		onNetworkChanged(activeNetInfo);
	}

	public void onConnectionClosed() {

		Intent i = new Intent(this, DriverMainActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		// Closure reaches DriverMainActivity only as the COMMAND extra "700", with no message
		// body.
		i.putExtra(COMMAND, "700");
		startActivity(i);
	}

	public void onNetworkChanged(NetworkInfo activeNetInfo) {}
	
	/**
	 * Asks for just the single top running task; the result is true when no task comes back or
	 * when that task's top activity belongs to another package.
	 */
	protected boolean isInBackground(Context context) {
		ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> rti = mActivityManager.getRunningTasks(1);
		return rti.size() <= 0 || !context.getPackageName().equals(rti.get(0).topActivity.getPackageName());
	}
	
	/**
	 * Builds a system-message notification stamped with the message's timestamp and content.
	 * Tapping it opens SystemMessageActivity and auto-cancels it. The icon resource id doubles as
	 * the notification id, so each new call replaces the previous notification.
	 */
	private void showNotify(Context context, Message msg) {
		notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		String activeTitle = "系统消息";// 标题栏显示的内容
		Notification notification = new Notification(R.drawable.icon_notify, activeTitle, msg.getTimestamp());// 创建Notification
		notification.defaults = Notification.DEFAULT_LIGHTS;// 设置notification默认效果
		notification.flags |= Notification.FLAG_AUTO_CANCEL;// 设置通知栏点击之后自动取消
		Intent notificationIntent = new Intent(context, SystemMessageActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 1, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.contentIntent = contentIntent;// 设置PendingIntent
		notification.setLatestEventInfo(context, activeTitle, msg.getContent(), contentIntent);// 设置notification的信息
		notificationManager.notify(R.drawable.icon_notify, notification);// 发出通知
	}

	/**
	 * Writes the raw fix onto the cached DriverInfo and stores it back. It then converts the fix
	 * with gcj02_To_Bd09 and uploads the latitude and longitude read from the resulting Gps as
	 * strings.
	 */
	public void onLocationGet(PositionEntity mPositionEntity) {
		Log.e("Location", "onLocationGet," + mPositionEntity.latitue + "," + mPositionEntity.longitude);
		DriverApplication myApplication = (DriverApplication)getApplication();
		DriverInfo driver = myApplication.getDriverInfo(this);
		driver.setLat(mPositionEntity.latitue);
		driver.setLng(mPositionEntity.longitude);
		myApplication.setDriverInfo(driver);
		Gps gps = PositionUtil.gcj02_To_Bd09(mPositionEntity.latitue, mPositionEntity.longitude);
		CommunicationHelper.uploadDriverLatAndLng(getApplication(), gps.getWgLat()+"", gps.getWgLon()+"");
	}

	/**
	 * Reverse-geocode results are only logged; nothing is stored or sent.
	 */
	public void onRegecodeGet(PositionEntity mPositionEntity) {
		Log.e("Location", "onRegecodeGet," + mPositionEntity.latitue + "," + mPositionEntity.longitude);
	}
}
