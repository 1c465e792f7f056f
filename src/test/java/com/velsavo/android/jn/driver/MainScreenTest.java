/*
 * Tests the main screen after login: the push bind message, location conversion and upload,
 * left-menu switching, and server events for new, taken and cancelled orders. It also covers lost
 * connections, forced offline, minimising and push keep-alive. logIn() takes driver 1000 through
 * AndroidHost to the main screen. Helpers find dialogs through ShadowAlertDialog, find visible
 * fragments by their class-name tag, and count failed reconnects from CIMConnectorManager log
 * lines. restart() stops a push server, waits for the app to notice, dismisses the weak-network
 * dialog and starts a new server on the same ports. tearDown stops every server restart() started.
 */
package com.velsavo.android.jn.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TextView;

import com.velsavo.android.jn.driver.activity.DriverLoginActivity;
import com.velsavo.android.jn.driver.activity.NaviEmulatorActivity;
import com.velsavo.android.jn.driver.fragment.AboutWyjyFragment;
import com.velsavo.android.jn.driver.fragment.AllTaskFragment;
import com.velsavo.android.jn.driver.fragment.ChangeCarFragment;
import com.velsavo.android.jn.driver.fragment.NewTaskFragment;
import com.velsavo.android.jn.driver.fragment.PersonInfoFragment;
import com.velsavo.android.jn.driver.model.TaskBean;
import com.x2s.nio.mutual.SentBody;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.ObjectOutputStream;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.PlatformServer;

/** 主界面: 推送连接、定位上报、左侧菜单; 服务器事件; 最小化; 推送保活 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	/**
	 * Driver 1000's phone. The server holds this driver's name, car 201 and plate 闽A12345, which
	 * are checked below.
	 */
	private static final String TEL = "13800000000";
	private AndroidHost host;
	/** 测试中重启的服务器 */
	private final List<PlatformServer> restarted = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		host = new AndroidHost();
		// With nothing newer on the server, no update dialog becomes the latest AlertDialog, which
		// dialogTitled would otherwise have to skip.
		host.server.setVersion(1, "1.0"); // 不弹更新
	}

	@After
	public void tearDown() {
		host.close();
		// Servers from restart() are not closed by host.close(), so they are stopped here.
		restarted.forEach(PlatformServer::stop);
	}

	/** 停掉推送所连的服务器, 等应用重连失败 (连接已断且应用不再连着), 再在同样的端口起一个新的 */
	private PlatformServer restart(PlatformServer old, DriverMainActivity main) throws Exception {
		// Counted before stopping, so the wait needs a failure that happens after this point
		// rather than an earlier one.
		int failures = connectFailures();
		old.stop();
		// Waits for both a new failed connect attempt and the weak-network dialog. Either one
		// alone could mean the app is still mid-reconnect.
		host.waitFor(() -> connectFailures() > failures && dialogTitled(main.getString(R.string.network_signal_not_good)) != null);
		// 用户点取消, 留在主界面
		host.click(dialogTitled(main.getString(R.string.network_signal_not_good)).getButton(AlertDialog.BUTTON_NEGATIVE));
		assertFalse(main.isFinishing());
		// Uses the same ports as AndroidHost, so the app's next connect reaches this new server.
		PlatformServer server = PlatformServer.start(AndroidHost.HTTP_PORT, AndroidHost.PUSH_PORT);
		restarted.add(server);
		return server;
	}

	/**
	 * Comparing this count before and after an action shows whether the app sent a new bind.
	 */
	private static int binds(PlatformServer server) {
		return (int) server.received().stream().filter(b -> "client_bind".equals(b.getKey())).count();
	}

	/**
	 * Reads Robolectric's captured log for the connector tag. Each message starting with "connect
	 * " and ending with " failed" counts as one failed attempt.
	 */
	private static int connectFailures() {
		int n = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("CIMConnectorManager")) {
			if (item.msg.startsWith("connect ") && item.msg.endsWith(" failed")) {
				n++;
			}
		}
		return n;
	}

	/** 如新用户那样登录司机 1000 */
	private DriverMainActivity logIn() {
		host.logIn(host.launch(), TEL);
		return host.mainScreen("1000");
	}

	/** 一条裸推送连接 (另一台设备), 以该司机的账号绑定 */
	private static class RawClient implements AutoCloseable {
		final Socket socket = new Socket("127.0.0.1", AndroidHost.PUSH_PORT);
		final ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());

		RawClient(String account) throws Exception {
			SentBody bind = new SentBody();
			bind.setKey("client_bind");
			bind.put("account", account);
			send(bind);
		}

		/**
		 * Flushing sends the object immediately instead of leaving it in the stream's buffer.
		 */
		void send(SentBody body) throws Exception {
			out.writeObject(body);
			out.flush();
		}

		@Override
		public void close() throws Exception {
			socket.close();
		}
	}

	/** 此后回到前台的每个界面 */
	private List<Activity> resumedActivities() {
		List<Activity> resumed = new ArrayList<>();
		host.app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			public void onActivityResumed(Activity a) { resumed.add(a); }
			public void onActivityCreated(Activity a, Bundle b) {}
			public void onActivityStarted(Activity a) {}
			public void onActivityPaused(Activity a) {}
			public void onActivityStopped(Activity a) {}
			public void onActivitySaveInstanceState(Activity a, Bundle b) {}
			public void onActivityDestroyed(Activity a) {}
		});
		return resumed;
	}

	/** 正显示着的、以此为标题的最新对话框 */
	private static AlertDialog dialogTitled(String title) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d != null && d.isShowing() && title.equals(String.valueOf(shadowOf(d).getTitle())) ? d : null;
	}

	private static String title(DriverMainActivity main) {
		return ((TextView) main.findViewById(R.id.top_title_tv)).getText().toString();
	}

	/** 该类的内容页 (主界面以类名为 tag 加入) 正显示着 */
	private static boolean shows(DriverMainActivity main, Class<?> type) {
		// Looks the fragment up by its simple class name. A fragment that exists but is hidden
		// counts as not shown.
		Fragment f = main.getSupportFragmentManager().findFragmentByTag(type.getSimpleName());
		return type.isInstance(f) && f.isVisible();
	}

	@Test
	public void mainScreenBindsPushUploadsLocationAndSwitchesMenu() {
		DriverMainActivity main = logIn();
		// The bind carries the driver's id, phone, name, car and status as the server stored them
		// at login.
		SentBody bind = host.lastSent("client_bind");
		assertNotNull(bind);
		assertEquals("1000", bind.get("account"));
		assertEquals(TEL, bind.get("driver_mobile"));
		assertEquals("陈师傅", bind.get("driver_name"));
		assertEquals("201", bind.get("driver_car_id"));
		assertEquals("1", bind.get("driver_status"));

		// 设备的一次定位 (WGS-84): 以 GCJ-02 存进司机信息, 以 BD-09 上报 108
		host.locate(26.0800, 119.3000);
		host.waitFor(() -> host.lastSent("108") != null);
		DriverApplication app = (DriverApplication) main.getApplication();
		// For the device fix 26.0800, 119.3000, the stored GCJ-02 value is about 0.0031 further
		// south and 0.0048 further east.
		assertEquals(26.076900, app.getDriverInfo(main).getLat(), 1e-5);
		assertEquals(119.304806, app.getDriverInfo(main).getLng(), 1e-5);
		SentBody loc = host.lastSent("108");
		double lat = Double.parseDouble(loc.get("driverLatKey"));
		double lng = Double.parseDouble(loc.get("driverLngKey"));
		// BD-09 比 GCJ-02 约偏北 0.006、偏东 0.0065
		assertEquals(26.076900 + 0.0060, lat, 0.0005);
		assertEquals(119.304806 + 0.0065, lng, 0.0005);
		// The server keeps the latitude string exactly as the 108 message sent it.
		assertEquals(loc.get("driverLatKey"), host.server.driver("1000").lat);
		// 国外的定位原样存下 (定位间隔 5 秒)
		host.advance(Duration.ofSeconds(5));
		host.locate(35.6812, 139.7671);
		// A longitude above 139 shows the second fix has been applied. Values outside China are
		// compared to 1e-9, so no offset at all is allowed.
		host.waitFor(() -> app.getDriverInfo(main).getLng() > 139);
		assertEquals(35.6812, app.getDriverInfo(main).getLat(), 1e-9);
		assertEquals(139.7671, app.getDriverInfo(main).getLng(), 1e-9);

		// 左侧菜单: 司机的电话和车牌, 各项切换内容与标题
		assertEquals(main.getString(R.string.left_menu_newtask), title(main));
		assertTrue(shows(main, NewTaskFragment.class));
		host.click(main.findViewById(R.id.top_left_menu_tv));
		assertTrue(main.getSlidingMenu().isMenuShowing());
		assertEquals(TEL, ((TextView) main.findViewById(R.id.user_telphone_tv)).getText().toString());
		assertEquals("闽A12345", ((TextView) main.findViewById(R.id.user_car_num_tv)).getText().toString());
		// Each row holds a menu item id, the expected title string and the fragment class. Every
		// click closes the menu, so it is reopened at the end of each pass. Ending on new tasks
		// leaves the screen where it began.
		Object[][] entries = {
				{ R.id.all_task_tv, R.string.left_menu_alltask, AllTaskFragment.class },
				{ R.id.change_car_tv, R.string.left_menu_changecar, ChangeCarFragment.class },
				{ R.id.personal_info_tv, R.string.left_menu_personinfo, PersonInfoFragment.class },
				{ R.id.about_wyjy_tv, R.string.left_menu_about_wyjy, AboutWyjyFragment.class },
				{ R.id.new_task_tv, R.string.left_menu_newtask, NewTaskFragment.class } };
		for (Object[] e : entries) {
			host.click(main.getSlidingMenu().findViewById((Integer) e[0]));
			assertEquals(main.getString((Integer) e[1]), title(main));
			assertTrue(shows(main, (Class<?>) e[2]));
			assertFalse(main.getSlidingMenu().isMenuShowing());
			host.click(main.findViewById(R.id.top_left_menu_tv));
		}
	}

	@Test
	public void serverCancelsCloseOrderScreensAndRemoveTakenTasks() throws Exception {
		DriverMainActivity main = logIn();
		ListView tasks = main.findViewById(R.id.task_listview);
		// Two orders pushed to this driver. One stays in the list, and the other is taken by
		// another driver below.
		long mine = host.server.newOrder(1, 0);
		long taken = host.server.newOrder(2, 0);
		host.waitFor(() -> tasks.getAdapter().getCount() == 2);
		// 新任务: 语音播报
		assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList().contains("您有新任务了"));

		// 另一位司机 (1003) 接走一单: "107" 把它从新任务列表移除
		host.otherDevice("104", taken, "1003");
		host.waitFor(() -> tasks.getAdapter().getCount() == 1);
		// Only the untaken order remains, identified by its id.
		assertEquals(String.valueOf(mine), ((TaskBean) tasks.getAdapter().getItem(0)).getOrderId());

		// 接下另一单, 打开它的导航界面; 用户取消 ("106") 关掉它并提示, 确定后到全部任务
		host.openAndAccept(tasks);
		host.waitFor(() -> host.top() instanceof NaviEmulatorActivity);
		NaviEmulatorActivity navi = (NaviEmulatorActivity) host.top();
		assertTrue(host.server.customerCancel(mine));
		// Cancelling finishes the navigation screen and returns to the main screen. The title
		// stays on new tasks until the notice is confirmed.
		host.waitFor(() -> host.top() == main);
		assertTrue(navi.isFinishing());
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(notice.isShowing());
		assertEquals(main.getString(R.string.concel_task_one), shadowOf(notice).getTitle().toString());
		assertEquals(main.getString(R.string.left_menu_newtask), title(main));
		host.click(notice.getButton(AlertDialog.BUTTON_POSITIVE));
		assertEquals(main.getString(R.string.left_menu_alltask), title(main));
		assertTrue(shows(main, AllTaskFragment.class));
	}

	@Test
	public void lostConnectionReturnsToLoginAndForcedOfflineUnbinds() throws Exception {
		DriverMainActivity main = logIn();
		// 连接断开: 弱网提示, 确定回到登录界面
		assertTrue(host.server.dropConnection("1000"));
		host.waitFor(() -> dialogTitled(main.getString(R.string.network_signal_not_good)) != null);
		// Registered after the dialog appears but before the click, so resumed.get(0) is the first
		// screen resumed after confirming.
		List<Activity> resumed = resumedActivities();
		host.click(dialogTitled(main.getString(R.string.network_signal_not_good)).getButton(AlertDialog.BUTTON_POSITIVE));
		assertTrue(main.isFinishing());
		assertTrue(resumed.get(0) instanceof DriverLoginActivity);

		// 存着的司机自动登录回到主界面; 同一账号在另一台设备登录: "999" 解绑车辆, 提示, 确定后关闭应用
		host.waitFor(() -> host.top() instanceof DriverMainActivity && host.server.isOnline("1000"));
		host.settle();
		DriverMainActivity again = (DriverMainActivity) host.top();
		// 重新登录后的主界面照样接下推来的任务, 打开它的导航界面
		ListView tasks = again.findViewById(R.id.task_listview);
		long id = host.server.newOrder(1, 0);
		host.waitFor(() -> tasks.getAdapter().getCount() == 1);
		host.openAndAccept(tasks);
		host.waitFor(() -> host.top() instanceof NaviEmulatorActivity);
		assertEquals("1000", host.server.order(id).driverId);
		// Try-with-resources closes the raw socket once the notice shows. Its second bind for the
		// same account is what triggers the notice.
		try (RawClient other = new RawClient("1000")) {
			host.waitFor(() -> dialogTitled(again.getString(R.string.offline_notice)) != null);
		}
		host.settle();
		AlertDialog notice = dialogTitled(again.getString(R.string.offline_notice));
		assertTrue(notice.isShowing());
		assertFalse(again.isFinishing());
		assertEquals(again.getString(R.string.forced_offline), shadowOf(notice).getMessage().toString());
		// Both the server and local storage lose car 201 before the user confirms the notice.
		assertNull(host.server.carHolder("201"));
		assertEquals("", ((DriverApplication) again.getApplication()).getDriverInfo(again).getCarId());
		host.click(notice.getButton(AlertDialog.BUTTON_POSITIVE));
		assertTrue(again.isFinishing());
		// After confirmation no activity is left on top.
		assertNull(host.top());
	}

	@Test
	public void backAsksToMinimiseAndKeepsPush() {
		DriverMainActivity main = logIn();
		// 菜单开着时返回只收起菜单
		host.click(main.findViewById(R.id.top_left_menu_tv));
		host.back();
		assertFalse(main.getSlidingMenu().isMenuShowing());
		assertNull(dialogTitled(main.getString(R.string.minimization)));
		host.back();
		AlertDialog dialog = dialogTitled(main.getString(R.string.minimization));
		host.click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
		// host.outside records intents that leave the app. The latest one is the home-screen
		// intent sent by minimising.
		Intent home = host.outside.get(host.outside.size() - 1);
		assertEquals(Intent.ACTION_MAIN, home.getAction());
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
		assertFalse(main.isFinishing());
		// The push session stays up while the app sits in the background.
		assertTrue(host.server.isOnline("1000"));
	}

	@Test
	public void keepAliveAlarmAndDeadSessionSendReconnect() throws Exception {
		DriverMainActivity main = logIn();
		AlarmManager alarms = (AlarmManager) main.getSystemService(Context.ALARM_SERVICE);
		// After login, the next scheduled alarm is the push keep-alive. Its interval is 5 × 60 ×
		// 1000 = 300000 ms.
		ShadowAlarmManager.ScheduledAlarm keepAlive = shadowOf(alarms).peekNextScheduledAlarm();
		assertEquals(5 * 60 * 1000, keepAlive.getIntervalMs());
		// 连着时闹钟不重连
		int binds = binds(host.server);
		// Sending the PendingIntent directly runs its receiver without waiting five minutes on the
		// clock.
		keepAlive.operation.send();
		host.settle();
		assertEquals(binds, binds(host.server));

		PlatformServer second = restart(host.server, main);
		// The new server has no session for driver 1000 until the app reconnects.
		assertFalse(second.isOnline("1000"));
		// 5 分钟的保活闹钟响了: 它的接收者让推送服务重连并绑定
		keepAlive.operation.send();
		host.waitFor(() -> second.isOnline("1000"));

		// 会话已死时发送 (点暂停接单): 应用重连并重新绑定
		PlatformServer third = restart(second, main);
		// Pausing sends a message over the dead session. That send is what makes the app reconnect
		// and bind to the third server.
		host.click(main.findViewById(R.id.start_pause_btn));
		host.waitFor(() -> third.isOnline("1000"));
	}
}
