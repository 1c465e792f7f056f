/*
 * Drives each left-menu screen after login: all tasks with its detail dialogs, change car, my
 * info, about and update, and log out. It also covers two cases where the main screen closes
 * before asynchronous work returns. login() takes a driver to the main screen, and menu() opens
 * the left menu on the top activity and clicks an item. detail(), alert() and press() each wait
 * for a newly shown dialog or screen by comparing against what was shown before the action.
 * Toasts, dialogs, location listeners and the process are read through Robolectric shadows, and
 * server state through host.server.
 */
package com.velsavo.android.jn.driver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velsavo.android.jn.driver.activity.DriverConcelTaskActivity;
import com.velsavo.android.jn.driver.activity.DriverLoginActivity;
import com.velsavo.android.jn.driver.activity.DriverLoginChooseCarActivity;
import com.velsavo.android.jn.driver.activity.DriverLoginChooseCarActivity2;
import com.velsavo.android.jn.driver.activity.NaviEmulatorActivity;
import com.velsavo.android.jn.driver.activity.TakePictureActivity;
import com.velsavo.android.jn.driver.activity.TaskCompleteActivity;
import com.velsavo.android.jn.driver.control.DriverSPHelper;
import com.velsavo.android.jn.driver.message.client.CIMDataConfig;
import com.velsavo.android.jn.driver.model.DriverInfo;
import com.velsavo.android.jn.driver.model.TaskBean;
import com.velsavo.android.jn.driver.tools.DriverJsonTools;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

/** 左侧菜单的各个界面: 全部任务、更换车辆、我的信息、关于与更新、退出登录 (对着替身平台) */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

	/**
	 * Recreated before every test and closed after it.
	 */
	private AndroidHost host;

	@Before
	public void setUp() throws Exception {
		host = new AndroidHost();
		// 平台上没有比装着的更新的版本 (主界面 10 秒后的检查不弹窗), 关于的测试另设
		host.server.setVersion(1, "1.0");
	}

	@After
	public void tearDown() {
		host.close();
	}

	/** 全部任务: 服务中的在前, 状态文字, 付款图标; 点一项看详情 (取不到则提示); 继续 → 导航 */
	@Test
	public void allTasksListInServiceFirstAndContinueNavigates() {
		// Driver 1000 has two orders. The in-service one is listed first, the completed one
		// second.
		login("13800000000", "1000");
		ListView list = allTasks(2);
		assertRow(list, 0, "服务中", R.drawable.ic_all_task_no_pay, "福州市台江区工业路233号");
		assertRow(list, 1, "已完成", R.drawable.ic_all_task_pay, "福州市晋安区福马路88号");
		// The no-task image stays hidden while the list has rows.
		assertEquals(View.INVISIBLE, noTaskImage(list));

		// The completed order's detail shows its car and payment type but no action buttons.
		Dialog detail = detail(list, 1);
		assertEquals("闽A45678", text(detail.findViewById(R.id.car_num_tv)));
		assertEquals("微信支付", text(detail.findViewById(R.id.pay_type_content_tv)));
		assertEquals(View.GONE, detail.findViewById(R.id.bottom_layout).getVisibility());
		// Back dismisses the dialog, so the next click starts from no dialog showing.
		detail.onBackPressed();
		// 取不到详情: 提示, 不弹窗
		host.server.failNext("getMCHDriverOrderInfo");
		list.performItemClick(list.getChildAt(0), 0, 0);
		host.waitFor(() -> "获取订单详情失败".equals(ShadowToast.getTextOfLatestToast()));
		// Checks that the dialog closed by back stays closed when the detail request fails.
		assertFalse(detail.isShowing());

		// The in-service order 302 shows the bottom buttons without retake. Continue opens
		// navigation carrying order 302.
		detail = detail(list, 0);
		assertEquals("闽A32100", text(detail.findViewById(R.id.car_num_tv)));
		assertEquals(View.VISIBLE, detail.findViewById(R.id.bottom_layout).getVisibility());
		assertEquals(View.GONE, detail.findViewById(R.id.re_take_picture_btn).getVisibility());
		assertEquals("302", press(detail, R.id.continue_task_btn, NaviEmulatorActivity.class));
	}

	/** 详情的按钮按状态走: 已到达 → 拍照, 已拍照 → 完成 (另有重拍), 取消 → 取消界面 */
	@Test
	public void allTasksDetailButtonsFollowStatus() {
		// Driver 1002's rows: order 305 (photo taken) first, then order 304 (arrived, VIP).
		login("13800000002", "1002");
		ListView list = allTasks(2);
		assertRow(list, 0, "服务中", R.drawable.ic_all_task_pay, "福州市鼓楼区杨桥中路50号");

		Dialog detail = detail(list, 1);
		assertEquals(View.VISIBLE, detail.findViewById(R.id.is_vip_img).getVisibility());
		assertEquals("304", press(detail, R.id.continue_task_btn, TakePictureActivity.class));
		// Closes the opened screen and returns to the all-tasks list for the next detail.
		host.back();

		detail = detail(list, 0);
		assertEquals(View.GONE, detail.findViewById(R.id.is_vip_img).getVisibility());
		assertEquals(View.VISIBLE, detail.findViewById(R.id.re_take_picture_btn).getVisibility());
		assertEquals("305", press(detail, R.id.continue_task_btn, TaskCompleteActivity.class));
		host.back();

		// Retake reopens the photo screen for the same order 305.
		assertEquals("305", press(detail(list, 0), R.id.re_take_picture_btn, TakePictureActivity.class));
		host.back();
		// Cancel on the arrived order 304 opens the cancel screen rather than the photo screen.
		assertEquals("304", press(detail(list, 1), R.id.cancel_task_btn, DriverConcelTaskActivity.class));
	}

	/** 打开全部任务后半秒内 (加载之前) 主界面就关了: 不再加载, 也不崩溃 */
	@Test
	public void allTasksLeftBeforeTheLoadDoesNotLoad() {
		DriverMainActivity main = login("13800000000", "1000");
		host.click(main.findViewById(R.id.top_left_menu_tv));
		main.findViewById(R.id.all_task_tv).performClick();
		// Running only the main looper's current work handles the click but not the load delayed
		// by half a second. The main screen is therefore finished before that load is due.
		shadowOf(Looper.getMainLooper()).idle();
		main.finish();
		host.settle();
		// 半秒已过: 后台线程若还去加载而崩溃, host.close() 会报出
		host.advance(Duration.ofSeconds(1));
	}

	/** 没有订单的司机 (先在登录后选车) 看到无任务图片 */
	@Test
	public void allTasksWithoutOrdersShowsEmptyImage() {
		// Driver 1001 has no car, so a car must be chosen at login before the main screen opens.
		host.logIn(host.launch(), "13800000001");
		host.waitFor(() -> host.top() instanceof DriverLoginChooseCarActivity);
		host.click(host.top().findViewById(R.id.choose_car_btn));
		pickCar("闽B11111");
		host.click(host.top().findViewById(R.id.login_btn));
		host.mainScreen("1001");

		// Baseline count, so the wait below matches only a progress dialog shown after the menu
		// click.
		int shown = ShadowDialog.getShownDialogs().size();
		menu(R.id.all_task_tv);
		// 500 毫秒后加载: 等它的进度框出现又消失
		host.waitFor(() -> ShadowDialog.getShownDialogs().size() > shown
				&& ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		Dialog loading = ShadowDialog.getLatestDialog();
		// The list is read only after the loading dialog closes, when the empty result has been
		// applied.
		host.waitFor(() -> !loading.isShowing());
		host.settle();
		ListView list = host.top().findViewById(R.id.listview);
		assertEquals(0, list.getCount());
		assertEquals(View.VISIBLE, noTaskImage(list));
	}

	/** 更换车辆: 在车辆列表里选, 提交 (109); 成功更新存储的司机和菜单的车牌; 失败提示 */
	@Test
	public void changeCarUpdatesDriverAndMenuOrToastsFailure() {
		login("13800000000", "1000");
		menu(R.id.change_car_tv);
		Activity main = host.top();
		// The change-car screen starts with the driver's current plate.
		assertEquals("闽A12345", text(main.findViewById(R.id.choose_car_result_tv)));

		// 没选车就提交: 什么也不发
		host.click(main.findViewById(R.id.update_btn));
		// No message with sendkey 109 reached the server.
		assertFalse(host.server.received().stream().anyMatch(b -> "109".equals(b.get("sendkey"))));

		// 选的车刚被另一位司机 (1003) 绑走: 服务器拒绝
		host.click(main.findViewById(R.id.choose_car_btn));
		// 闽A12388 is car 205, which the 109 message below carries.
		pickCar("闽A12388");
		assertEquals("闽A12388", text(main.findViewById(R.id.choose_car_result_tv)));
		// Car 205 is now held by 1003, so the server refuses the change and driver 1000 keeps car
		// 201.
		assertTrue(DriverJsonTools.updateDriverCarInfo("1003", "205"));
		host.click(main.findViewById(R.id.update_btn));
		host.waitFor(() -> "更换车辆失败".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("201", host.server.driver("1000").carId);

		// Moving driver 1003 to car 203 frees car 205, so the same update now succeeds.
		assertTrue(DriverJsonTools.updateDriverCarInfo("1003", "203"));
		host.click(main.findViewById(R.id.update_btn));
		host.waitFor(() -> "更换车辆成功".equals(ShadowToast.getTextOfLatestToast()));
		// The accepted 109 message carries the new car id and its service type "2".
		assertTrue(host.server.received().stream().anyMatch(b -> "109".equals(b.get("sendkey"))
				&& "205".equals(b.get("caridkey")) && "2".equals(b.get("driverServiceType"))));
		assertEquals("205", host.server.driver("1000").carId);
		DriverInfo stored = DriverSPHelper.getDriverInfo(host.app);
		assertEquals("205", stored.getCarId());
		assertEquals("闽A12388", stored.getCarNum());
		assertEquals("2", stored.getServiceType());
		// The left menu's plate text changes along with storage.
		assertEquals("闽A12388", text(main.findViewById(R.id.user_car_num_tv)));
	}

	/** 我的信息: 姓名、电话、公司 */
	@Test
	public void myInfoShowsNamePhoneAndCompany() {
		login("13800000000", "1000");
		menu(R.id.personal_info_tv);
		Activity main = host.top();
		assertEquals("我的信息", text(main.findViewById(R.id.top_title_tv)));
		assertEquals("陈师傅", text(main.findViewById(R.id.name_tv)));
		assertEquals("13800000000", text(main.findViewById(R.id.tel_tv)));
		assertEquals("福州快援救援车队", text(main.findViewById(R.id.company_tv)));
	}

	/** 关于: 版本号; 主界面打开 10 秒后自动检查; 检查更新 → 下载 apk 带进度 → 安装器; 同版本 → 最新提示 */
	@Test
	public void aboutShowsVersionAndUpdateDownloadsAndInstalls() throws Exception {
		// Version 2 "1.1" is newer than the installed V1.0, so both the automatic check and the
		// manual check offer an update.
		host.server.setVersion(2, "1.1");
		login("13800000000", "1000");
		// The main screen checks for updates 10 seconds after opening.
		host.advance(Duration.ofSeconds(10));
		AlertDialog auto = alert(null);
		assertEquals("1. 修复若干问题\n2. 优化接单流程", shadowOf(auto).getMessage().toString());
		host.click(auto.getButton(DialogInterface.BUTTON_NEGATIVE));
		assertFalse(auto.isShowing());

		menu(R.id.about_wyjy_tv);
		Activity main = host.top();
		assertEquals("V1.0", text(main.findViewById(R.id.version_number_tv)));
		host.click(main.findViewById(R.id.version_detect_tv));
		// Passing the automatic dialog makes the wait accept only a different, newer dialog.
		AlertDialog update = alert(auto);
		assertEquals("软件更新", shadowOf(update).getTitle().toString());
		host.click(update.getButton(DialogInterface.BUTTON_POSITIVE));
		// The install intent leaves the app only after the download finishes.
		host.waitFor(() -> !host.outside.isEmpty());
		AlertDialog download = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("正在下载更新", shadowOf(download).getTitle().toString());
		// When the install intent is sent, the progress bar is at 100 and the download dialog is
		// closed.
		assertEquals(100, ((ProgressBar) download.findViewById(R.id.update_progress)).getProgress());
		assertFalse(download.isShowing());
		Intent install = host.outside.get(0);
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The downloaded file must match, byte for byte, the stubs/update.apk the server serves.
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/update.apk")),
				Files.readAllBytes(new File(install.getData().getPath()).toPath()));

		host.server.setVersion(1, "1.0");
		// Baseline, so only dialogs shown after this click are checked. With the same version,
		// those may be progress dialogs only, with no update prompt.
		int shown = ShadowDialog.getShownDialogs().size();
		host.click(main.findViewById(R.id.version_detect_tv));
		host.waitFor(() -> "当前已是最新版本".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(ShadowDialog.getShownDialogs().stream().skip(shown).allMatch(d -> d instanceof ProgressDialog));
	}

	/** 退出登录: 确认后解绑车辆, 清空并保存, 停推送与定位, 关闭界面; 再次启动是登录表单 */
	@Test
	public void logOutUnbindsStopsAndNextStartShowsLogin() {
		DriverMainActivity main = login("13800000000", "1000");
		LocationManager lm = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
		// Location updates are registered while logged in and must be gone after logging out.
		assertFalse(shadowOf(lm).getLocationUpdateListeners().isEmpty());
		// 解绑失败: 提示, 仍在主界面
		host.server.failNext("relieveCar");
		AlertDialog confirm = confirmLogOut(null);
		host.waitFor(() -> "解除车辆绑定失败".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(main, host.top());
		// The failed unbind leaves car 201 with driver 1000.
		assertEquals("1000", host.server.carHolder("201"));

		// Passing the first confirmation makes alert() wait for the new one.
		confirmLogOut(confirm);
		host.waitFor(() -> host.top() == null);

		assertNull(host.server.carHolder("201"));
		DriverInfo stored = DriverSPHelper.getDriverInfo(host.app);
		assertEquals("", stored.getCarId());
		assertEquals("", stored.getCarNum());
		// The push layer's destroyed flag is stored as true.
		assertTrue(CIMDataConfig.getBoolean(host.app, CIMDataConfig.KEY_CIM_DESTORYED));
		host.waitFor(() -> !host.server.isOnline("1000"));
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
		assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());

		// A new launch shows the login form, with the stored phone number already filled in.
		DriverLoginActivity login = host.launch();
		assertEquals(login, host.top());
		assertTrue(login.findViewById(R.id.login_btn).isShown());
		assertEquals("13800000000", text(login.findViewById(R.id.tel_et)));
	}

	/** 解绑的结果回来之前主界面已关闭: 照样清空车辆并保存, 不崩溃 */
	@Test
	public void logOutAnsweredAfterTheMainScreenClosedStillClearsTheCar() {
		DriverMainActivity main = login("13800000000", "1000");
		// 平台答复之前 (占着替身) 关闭主界面
		synchronized (host.server) {
			confirmLogOut(null);
			main.finish();
			host.settle();
		}
		host.waitFor(() -> "".equals(DriverSPHelper.getDriverInfo(host.app).getCarId()));
		assertNull(host.server.carHolder("201"));
	}

	/**
	 * Full SMS login through AndroidHost, returning the main screen once driver driverId is shown.
	 */
	private DriverMainActivity login(String mobile, String driverId) {
		host.logIn(host.launch(), mobile);
		return host.mainScreen(driverId);
	}

	/** 菜单里点退出登录并确认 */
	private AlertDialog confirmLogOut(AlertDialog previous) {
		menu(R.id.quit_login_btn);
		AlertDialog confirm = alert(previous);
		// The confirmation text states that logging out unbinds the car.
		assertEquals("退出登录将解除车辆绑定，确定要退出吗？", shadowOf(confirm).getMessage().toString());
		host.click(confirm.getButton(DialogInterface.BUTTON_POSITIVE));
		return confirm;
	}

	/** 打开左侧菜单, 点其中一项 */
	private void menu(int id) {
		// Item ids are looked up on the current top activity, so this works from whichever screen
		// holds the left menu.
		Activity main = host.top();
		host.click(main.findViewById(R.id.top_left_menu_tv));
		host.click(main.findViewById(id));
	}

	/** 在车辆列表 (选车界面) 里点一辆车 */
	private void pickCar(String carnum) {
		// Waits for the list screen and at least one car, then settles so rows exist for
		// getChildAt.
		host.waitFor(() -> host.top() instanceof DriverLoginChooseCarActivity2
				&& ((ListView) host.top().findViewById(R.id.listView)).getCount() > 0);
		host.settle();
		ListView cars = host.top().findViewById(R.id.listView);
		int i = 0;
		while (!carnum.equals(cars.getItemAtPosition(i).toString())) {
			i++;
		}
		// Uses the position as the item id, with the row view at the same index.
		cars.performItemClick(cars.getChildAt(i), i, i);
		host.settle();
	}

	/** 打开全部任务, 等列表有 n 项 */
	private ListView allTasks(int n) {
		menu(R.id.all_task_tv);
		ListView list = host.top().findViewById(R.id.listview);
		// Waits for exactly n rows, then settles so assertRow can read child views.
		host.waitFor(() -> list.getCount() == n);
		host.settle();
		assertEquals("全部任务", text(host.top().findViewById(R.id.top_title_tv)));
		return list;
	}

	/** 全部任务界面里无任务图片的可见性 */
	private static int noTaskImage(ListView list) {
		// The no-task image sits beside the list in the same parent, not inside the list.
		return ((View) list.getParent()).findViewById(R.id.no_task_img).getVisibility();
	}

	private static void assertRow(ListView list, int pos, String status, int payIcon, String place) {
		View row = list.getChildAt(pos);
		assertEquals(status, text(row.findViewById(R.id.order_pay_status_tv)));
		assertEquals(place, text(row.findViewById(R.id.begin_place_tv)));
		ImageView pay = row.findViewById(R.id.order_pay_status_img);
		// Compares the drawable resource the icon was created from, not the drawable object
		// itself.
		assertEquals(payIcon, shadowOf(pay.getDrawable()).getCreatedFromResId());
	}

	/** 点列表的一行, 等详情弹窗 */
	private Dialog detail(ListView list, int pos) {
		// Baseline of shown dialogs before the click.
		int shown = ShadowDialog.getShownDialogs().size();
		list.performItemClick(list.getChildAt(pos), pos, list.getItemIdAtPosition(pos));
		// Requires a newly shown dialog that contains car_num_tv, so a loading dialog shown first
		// does not match.
		host.waitFor(() -> ShadowDialog.getShownDialogs().size() > shown && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.car_num_tv) != null);
		return ShadowDialog.getLatestDialog();
	}

	/** 等一个新的提示对话框 */
	private AlertDialog alert(AlertDialog previous) {
		// Skips the previous alert and any progress dialog, so only a newly shown prompt matches.
		host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != previous
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** 点弹窗里的按钮, 等界面打开, 返回它所带订单的号 */
	private String press(Dialog dialog, int button, Class<? extends Activity> screen) {
		host.click(dialog.findViewById(button));
		host.waitFor(() -> screen.isInstance(host.top()));
		assertFalse(dialog.isShowing());
		// Reads the TaskBean extra "taskbean" from the opened screen's intent and returns its
		// order id.
		return ((TaskBean) host.top().getIntent().getSerializableExtra("taskbean")).getOrderId();
	}

	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}
}
