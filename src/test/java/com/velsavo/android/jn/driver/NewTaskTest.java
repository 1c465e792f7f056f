/*
 * Drives the driver app's main screen under Robolectric against the platform server that
 * AndroidHost holds. It checks how new orders arrive, are announced, listed and accepted, and how
 * taking orders is paused and resumed. Each test gets a fresh host in setUp, which is closed in
 * tearDown. chimes collects one shadow per MediaPlayer the app creates, so a test can count
 * announcements. Tests that check distances call locate before any order exists and compare the
 * shown kilometres with roughKm, a flat-earth estimate measured from the driver's GCJ-02 position.
 */
package com.velsavo.android.jn.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.velsavo.android.jn.driver.activity.NaviEmulatorActivity;
import com.velsavo.android.jn.driver.control.DriverSPHelper;
import com.velsavo.android.jn.driver.fragment.NewTaskFragment;
import com.velsavo.android.jn.driver.model.TaskBean;
import com.x2s.nio.mutual.Message;
import com.x2s.nio.mutual.SentBody;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import standin.PlatformServer;

/** 新任务: 收到、接单、暂停与恢复接单 (从主界面操作, 对着替身平台) */
@RunWith(RobolectricTestRunner.class)
public class NewTaskTest {

	/** 设备给的司机定位 (WGS-84), 在福州的订单西北十来公里; 和它的 GCJ-02 (偏东南约 0.57 公里) */
	private static final double LAT = 26.12, LNG = 119.22;
	/**
	 * roughKm measures from these GCJ-02 values, not from LAT/LNG, because the order coordinates
	 * are brought to GCJ-02 before the difference is taken.
	 */
	private static final double GCJ_LAT = 26.116846, GCJ_LNG = 119.224786;

	private AndroidHost host;
	/**
	 * Holds one entry per MediaPlayer created, in creation order, so its size counts new-task
	 * chimes over the whole test.
	 */
	private final List<ShadowMediaPlayer> chimes = new ArrayList<ShadowMediaPlayer>();

	@Before
	public void setUp() throws Exception {
		host = new AndroidHost();
		// The listener is registered before any test starts the app, so the very first chime is
		// already captured.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> chimes.add(shadow));
	}

	@After
	public void tearDown() {
		// Runs after every test, failed ones included, so each test starts from a new host.
		host.close();
	}

	@Test
	public void newTaskIsAnnouncedListedWithDistanceAndShownInDetail() {
		DriverMainActivity main = host.startAs("1000", "13800000000", "陈师傅", "201", "闽A12345", "1");
		locate();
		long id = host.server.newOrder(1, 1);
		ListView list = main.findViewById(R.id.task_listview);
		// Waits until the pushed order reaches the adapter; settle then runs the remaining queued
		// work so the chime, speech and tips are in place before asserting.
		host.waitFor(() -> list.getAdapter().getCount() == 1);
		host.settle();
		PlatformServer.Order order = host.server.order(id);

		// One order gives exactly one MediaPlayer, and it plays the classic raw sound.
		assertEquals(1, chimes.size());
		assertEquals(R.raw.classic, chimes.get(0).getSourceResId());
		// 提示音放完 (400 毫秒) 就释放了
		host.advance(Duration.ofSeconds(1));
		assertEquals(ShadowMediaPlayer.State.END, chimes.get(0).getState());
		assertTrue(spoken().contains("您有新任务了"));

		View row = row(list, 0);
		List<String> texts = AndroidHost.texts(row);
		// The first text of a row is its distance label; distanceShown fails the test if the label
		// is not in that form.
		double km = distanceShown(texts.get(0));
		// A tolerance of 0.1 km is allowed because roughKm is only an approximation of the
		// distance the app shows.
		assertEquals(roughKm(order), km, 0.1);
		assertTrue(texts.contains(order.beginAddr));
		assertTrue(texts.contains(order.servicePro));
		// Both the menu button and the new task tab carry the tip as their right-hand compound
		// drawable.
		assertTrue(tipShown(main.findViewById(R.id.top_left_menu_tv)));
		assertTrue(tipShown(main.findViewById(R.id.new_task_tv)));

		// Clicking the row opens the detail dialog, which must repeat the row's distance to within
		// 0.001 km and show the order's fields.
		list.performItemClick(row, 0, 0);
		host.settle();
		Dialog detail = ShadowDialog.getLatestDialog();
		assertTrue(detail.isShowing());
		assertEquals(km, distanceShown(text(detail, R.id.distance_tv)), 0.001);
		assertEquals(order.beginAddr, text(detail, R.id.rescue_place_tv));
		assertEquals(order.custCarNum, text(detail, R.id.car_num_tv));
		assertEquals(order.brandName, text(detail, R.id.car_type_tv));
		assertEquals(order.createdate, text(detail, R.id.call_time_tv));
		assertEquals(order.servicePro, text(detail, R.id.task_type_tv));
		assertTrue(detail.findViewById(R.id.is_vip_iv).isShown());
		// Opening the detail clears the menu tip while the dialog is still up.
		assertFalse(tipShown(main.findViewById(R.id.top_left_menu_tv)));
	}

	/** 一批任务经 onTaskChange 到来: 列出, 收起无任务图片, 左上角提示; 订单号相同的任务在集合里也相同 */
	@Test
	public void taskBatchIsListedAndTipped() {
		// There is no locate call here: the tasks are handed straight to the fragment, so no
		// distance is involved.
		DriverMainActivity main = host.startAs("1000", "13800000000", "陈师傅", "201", "闽A12345", "1");
		assertEquals(View.VISIBLE, main.findViewById(R.id.no_task_img).getVisibility());
		TaskBean task = new TaskBean();
		task.setOrderId("9001");
		task.setServiceType(1);
		// The batch does not go through the server. It is passed to onTaskChange of the fragment
		// tagged NewTaskFragment.
		task.setIsNewTask(true);
		((NewTaskFragment) main.getSupportFragmentManager().findFragmentByTag("NewTaskFragment"))
				.onTaskChange(Collections.singletonList(task));
		// settle lets the list and tip updates that follow onTaskChange run before they are
		// checked.
		host.settle();
		assertEquals(1, ((ListView) main.findViewById(R.id.task_listview)).getAdapter().getCount());
		// Once a task is listed, the no-task picture becomes INVISIBLE, not GONE.
		assertEquals(View.INVISIBLE, main.findViewById(R.id.no_task_img).getVisibility());
		assertTrue(tipShown(main.findViewById(R.id.top_left_menu_tv)));

		TaskBean same = new TaskBean();
		same.setOrderId("9001");
		// A HashSet keeps only one of two beans that share an order id, so TaskBean equality and
		// hashing follow the order id even though service type and the new flag differ.
		assertEquals(1, new HashSet<TaskBean>(List.of(task, same)).size());
	}

	@Test
	public void listKeepsTheTwentyNearestTasksNearestFirst() {
		DriverMainActivity main = host.startAs("1000", "13800000000", "陈师傅", "201", "闽A12345", "1");
		locate();
		List<Double> all = new ArrayList<Double>();
		for (int i = 0; i < 21; i++) {
			// Creates twenty-one orders, alternating the first argument between 1 and 2, and
			// records each one's expected distance before the app lists it.
			all.add(roughKm(host.server.order(host.server.newOrder(i % 2 + 1, 0))));
		}
		// Sorted ascending: all.get(0) is the nearest order and all.get(20) is the one the list
		// must drop.
		Collections.sort(all);
		// One chime per order shows that all 21 were received, even though only 20 are listed.
		host.waitFor(() -> chimes.size() == 21);
		host.settle();
		ListView list = main.findViewById(R.id.task_listview);
		assertEquals(20, list.getAdapter().getCount());
		double last = 0;
		// Distances must not decrease from the top row down; last starts at 0 because no distance
		// is negative.
		for (int i = 0; i < 20; i++) {
			double km = distanceShown(AndroidHost.texts(row(list, i)).get(0));
			assertTrue(km >= last);
			last = km;
		}
		// 留下的是最近的 20 个, 最远的那个不在了
		assertEquals(all.get(0), distanceShown(AndroidHost.texts(row(list, 0)).get(0)), 0.1);
		// Index 19 is the 20th nearest order. A list that had kept the farthest order would end
		// near all.get(20) instead.
		assertEquals(all.get(19), last, 0.1);
	}

	@Test
	public void acceptingOpensNavigationForTheTask() {
		DriverMainActivity main = host.startAs("1000", "13800000000", "陈师傅", "201", "闽A12345", "1");
		locate();
		long id = host.server.newOrder(1, 0);
		ListView list = main.findViewById(R.id.task_listview);
		host.waitFor(() -> list.getAdapter().getCount() == 1);
		host.openAndAccept(list);

		// Accepting leads to the navigation screen; the test waits for it to reach the top before
		// reading the sent message.
		host.waitFor(() -> host.top() instanceof NaviEmulatorActivity);
		host.settle();
		// The latest message of type 104 carries the order, car and driver ids as strings,
		// matching the ids given to startAs.
		SentBody accept = host.lastSent("104");
		assertEquals(String.valueOf(id), accept.get("orderidkey"));
		assertEquals("201", accept.get("caridkey"));
		assertEquals("1000", accept.get("driveridkey"));
		// The server records driver 1000 on the order and moves its status to 2.
		assertEquals("1000", host.server.order(id).driverId);
		assertEquals(2, host.server.order(id).status);
		assertEquals("接单成功", ShadowToast.getTextOfLatestToast());
		NaviEmulatorActivity navi = (NaviEmulatorActivity) host.top();
		assertTrue(AndroidHost.texts(navi.getWindow().getDecorView()).contains(host.server.order(id).beginAddr));
		// The navigation screen hides the end place line for this order and still shows the begin
		// address; the accepted task leaves the new task list.
		assertFalse(navi.findViewById(R.id.end_place_tv).isShown());
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void acceptRefusalsShowTheirToasts() throws Exception {
		// 203: 司机看详情时, 另一位司机先接走了
		DriverMainActivity main = host.startAs("1000", "13800000000", "陈师傅", "201", "闽A12345", "1");
		long id = host.server.newOrder(1, 0);
		ListView list = main.findViewById(R.id.task_listview);
		host.waitFor(() -> list.getAdapter().getCount() == 1);
		list.performItemClick(row(list, 0), 0, 0);
		host.settle();
		// Another device accepts the order as driver 1003 while this driver's dialog is open, so
		// the app's accept is refused.
		host.otherDevice("104", id, "1003");
		host.click(ShadowDialog.getLatestDialog().findViewById(R.id.bottom_btn));
		host.waitFor(() -> "该订单已被其他司机接走".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("1003", host.server.order(id).driverId);
		// After the refusal the dialog is closed, the task is dropped from the list and the main
		// screen stays on top.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(0, list.getAdapter().getCount());
		assertTrue(host.top() instanceof DriverMainActivity);

		// 201: 平台不认识的订单 (替身只推真实订单, 这条 "101" 由推送服务的收信口直接交给应用)
		Message unknown = new Message();
		// A type 101 message is built by hand with order id 9999, which the server has no record
		// of.
		unknown.setType("101");
		unknown.setContent("{\"orderId\":9999,\"serviceType\":\"1\",\"servicePro\":\"送油\",\"orderStatus\":1,"
				+ "\"userlng\":\"119.33\",\"userlat\":\"26.05\",\"isWyk\":0,\"beginLocal\":\"福州市鼓楼区东街1号\"}");
		// The message is delivered straight to the app's push service callback, as a received push
		// would be.
		host.service().onMessageReceived(unknown);
		host.waitFor(() -> list.getAdapter().getCount() == 1);
		host.openAndAccept(list);
		// Accepting an order the server does not know gives the retry toast and no navigation.
		host.waitFor(() -> "操作未完成，请再点一次".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(host.top() instanceof DriverMainActivity);
	}

	@Test
	public void driverWithTwoOrdersInServiceCannotAccept() {
		// Logs in as driver 1002; the refusal toast expected below says two orders are already in
		// progress.
		DriverMainActivity main = host.startAs("1002", "13800000002", "王师傅", "202", "闽A54321", "2");
		long id = host.server.newOrder(2, 0);
		ListView list = main.findViewById(R.id.task_listview);
		host.waitFor(() -> list.getAdapter().getCount() == 1);
		host.openAndAccept(list);
		host.waitFor(() -> "您已有两个订单正在进行，暂时不能接单".equals(ShadowToast.getTextOfLatestToast()));
		// The refused order keeps server status 1.
		assertEquals(1, host.server.order(id).status);
		assertTrue(host.top() instanceof DriverMainActivity);
	}

	@Test
	public void pauseAndResumeTakingOrders() {
		DriverMainActivity main = host.startAs("1000", "13800000000", "陈师傅", "201", "闽A12345", "1");
		Button button = main.findViewById(R.id.start_pause_btn);
		// A driver who is taking orders sees the pause label first.
		assertEquals("暂停接单", button.getText().toString());

		host.click(button);
		// The click sets the driver's status to 0 both on the server and in the locally stored
		// driver info.
		host.waitFor(() -> host.server.driver("1000").status == 0);
		host.waitFor(() -> "已暂停接单".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, DriverSPHelper.getDriverInfo(host.app).getStatus());
		// Two seconds in, the button shows a one-digit countdown in brackets and ignores clicks.
		host.advance(Duration.ofSeconds(2));
		assertTrue(button.getText().toString().matches("开始接单\\(\\d秒\\)"));
		assertFalse(button.isClickable());
		// After 11 seconds in all, the countdown has ended and the plain label and clickability
		// return.
		host.advance(Duration.ofSeconds(9));
		assertEquals("开始接单", button.getText().toString());
		assertTrue(button.isClickable());

		// Resuming sets the server and stored status back to 1; after another 11 seconds the pause
		// label shows again.
		host.click(button);
		host.waitFor(() -> host.server.driver("1000").status == 1);
		host.waitFor(() -> "已开始接单".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, DriverSPHelper.getDriverInfo(host.app).getStatus());
		host.advance(Duration.ofSeconds(11));
		assertEquals("暂停接单", button.getText().toString());
		// The latest messages of types 103 and 102 both carry driver id 1000.
		assertEquals("1000", host.lastSent("103").get("driveridkey"));
		assertEquals("1000", host.lastSent("102").get("driveridkey"));

		// 倒计时中离开主界面: 倒计时随之停下
		host.click(button);
		// Finishing the main screen during the countdown stops it, so 11 seconds later the button
		// is still not clickable.
		main.finish();
		host.settle();
		host.advance(Duration.ofSeconds(11));
		assertFalse(button.isClickable());
	}

	// ---- 帮助 ----

	/** 设备得到一个 GPS 定位, 应用把它报给平台 */
	private void locate() {
		// Gives the device a GPS fix, then waits for a type 108 message so the app has reported
		// its position before the test creates orders.
		host.locate(LAT, LNG);
		host.waitFor(() -> host.lastSent("108") != null);
	}

	private static View row(ListView list, int position) {
		// Passing null as convertView makes the adapter build a fresh row instead of reusing a
		// recycled view.
		return list.getAdapter().getView(position, null, list);
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	/** "距离：1.23公里" → 1.23 */
	private static double distanceShown(String text) {
		assertTrue(text, text.startsWith("距离：") && text.endsWith("公里"));
		// Strips the three-character prefix and the two-character suffix: "距离：1.23公里" has length
		// 9, so substring(3, 7) gives "1.23".
		return Double.parseDouble(text.substring(3, text.length() - 2));
	}

	/** 司机定位到订单的距离, 公里 (平台给的百度坐标约比 GCJ-02 偏东 0.0065°、偏北 0.006°) */
	private static double roughKm(PlatformServer.Order order) {
		// Removes the offset from the order's latitude and subtracts the driver's GCJ-02 latitude,
		// converting the result to radians.
		double dLat = Math.toRadians(order.custLat - 0.006 - GCJ_LAT);
		// The longitude difference is scaled by cos(latitude), about 0.898 at 26.12°, because
		// meridians converge away from the equator.
		double dLng = Math.toRadians(order.custLng - 0.0065 - GCJ_LNG) * Math.cos(Math.toRadians(GCJ_LAT));
		// Equirectangular distance on a 6371 km sphere: an order 0.01° north of the driver after
		// correction gives 0.01 × π/180 × 6371 ≈ 1.11 km.
		return 6371 * Math.sqrt(dLat * dLat + dLng * dLng);
	}

	private static boolean tipShown(TextView view) {
		// Index 2 of getCompoundDrawables is the right-hand drawable; the tip counts as shown when
		// a drawable is set there.
		return view.getCompoundDrawables()[2] != null;
	}

	private List<String> spoken() {
		// Reads, in order, what the most recent TextToSpeech instance was asked to speak.
		return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
	}
}
