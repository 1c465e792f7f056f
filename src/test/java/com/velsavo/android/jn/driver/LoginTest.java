/*
 * Drives the login flows against the server held by host.server: SMS-code login, automatic login
 * of a driver stored in the application, and choosing and binding a car during login. Input goes
 * through small helpers (type, getCode, login). Each test then waits for the expected top activity
 * or toast, because results arrive asynchronously. waitForToast resets Robolectric's toast record
 * after each match, so a later wait cannot succeed on an older toast. Tests with a stored driver
 * write a DriverInfo through DriverApplication before host.launch(), so the launcher finds it at
 * startup.
 */
package com.velsavo.android.jn.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.velsavo.android.jn.driver.activity.DriverLoginActivity;
import com.velsavo.android.jn.driver.activity.DriverLoginChooseCarActivity;
import com.velsavo.android.jn.driver.activity.DriverLoginChooseCarActivity2;
import com.velsavo.android.jn.driver.control.DriverSPHelper;
import com.velsavo.android.jn.driver.model.DriverInfo;
import com.velsavo.android.jn.driver.tools.DriverJsonTools;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** 登录的三件事: 短信验证码登录、已存司机自动登录、登录时选车绑定 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	/**
	 * Recreated before every test and closed after it; host.app and host.server are read from it
	 * throughout.
	 */
	private AndroidHost host;

	@Before
	public void setUp() throws Exception {
		host = new AndroidHost();
	}

	@After
	public void tearDown() {
		host.close();
	}

	@Test
	public void smsLoginOfDriverWithCarOpensMainScreen() {
		// Driver 13800000000 already has car 201 on the server, so login skips choosing a car and
		// goes straight to the main screen.
		login(host.launch(), "13800000000");
		DriverMainActivity main = waitForTop(DriverMainActivity.class);
		assertEquals(main.getString(R.string.left_menu_newtask), text(main, R.id.top_title_tv));
		// host.find returns null because the login screen is finished once the main screen opens.
		assertNull(host.find(DriverLoginActivity.class));
		// These values are stored during login and come from the server's record for this number,
		// including the fleet id M1.
		DriverInfo stored = DriverSPHelper.getDriverInfo(host.app);
		assertEquals("1000", stored.getDriverId());
		assertEquals("201", stored.getCarId());
		assertEquals("闽A12345", stored.getCarNum());
		assertEquals("M1", stored.getChId());
	}

	/** 取码失败、验证码错误各有提示; 没有车的司机登录后去选车 */
	@Test
	public void loginErrorsShowToastsAndDriverWithoutCarChoosesCar() {
		DriverLoginActivity login = host.launch();
		Button getCode = login.findViewById(R.id.get_vc_btn);
		// This number makes the code request fail. The test then expects the failure toast rather
		// than the sent toast.
		type(login, R.id.tel_et, "13900000009");
		host.click(getCode);
		waitForToast(R.string.toast_get_verification_code_failed);
		// 倒计时一分钟后才能再取
		assertFalse(getCode.isClickable());
		// The button becomes clickable again, with its idle label, only after the clock moves the
		// full 60 seconds.
		host.advance(Duration.ofSeconds(60));
		assertTrue(getCode.isClickable());
		assertEquals(login.getString(R.string.login_obtain_info), getCode.getText().toString());

		getCode(login, "13800000001");
		// The "x" prefix makes the entered code wrong while keeping the real digits. Login
		// therefore fails with a toast, and the login screen stays on top.
		type(login, R.id.vc_et, "x" + host.server.smsCode("13800000001"));
		host.click(login.findViewById(R.id.login_btn));
		waitForToast(R.string.toast_login_failed);
		assertEquals(login, host.top());

		// The same code without the prefix succeeds. Driver 1001 has no car, so the choose-car
		// screen opens with an empty result, and the driver id is already stored.
		type(login, R.id.vc_et, host.server.smsCode("13800000001"));
		host.click(login.findViewById(R.id.login_btn));
		DriverLoginChooseCarActivity choose = waitForTop(DriverLoginChooseCarActivity.class);
		assertEquals("", text(choose, R.id.choose_car_result_tv));
		assertEquals("1001", DriverSPHelper.getDriverInfo(host.app).getDriverId());
	}

	@Test
	public void storedDriverWithConfirmedCarGoesStraightToMainScreen() {
		// Service type "1" with car 201 is a car the server confirms, so launch skips the login
		// form entirely.
		store(driver("1000", "13800000000", "201", "闽A12345", "1"));
		host.launch();
		waitForTop(DriverMainActivity.class);
		assertNull(host.find(DriverLoginActivity.class));
	}

	/** 服务器不认已存的车: 留在登录页 (手机号已填), 存的车被清掉, 仍能用验证码登录 */
	@Test
	public void storedDriverWithoutConfirmedCarStaysOnLoginAndCanLogIn() {
		// The server does not confirm car 205 for driver 1001, so the launcher stays on the login
		// form.
		store(driver("1001", "13800000001", "205", "闽A12388", "2"));
		DriverLoginActivity login = host.launch();
		// Waits until the launcher's check has cleared the stored car id. Asserting immediately
		// after launch could run before the server has answered.
		host.waitFor(() -> "".equals(DriverSPHelper.getDriverInfo(host.app).getCarId()));
		assertEquals(login, host.top());
		assertEquals("13800000001", text(login, R.id.tel_et));
		login(login, "13800000001");
		waitForTop(DriverLoginChooseCarActivity.class);
	}

	@Test
	public void chooseCarAtLoginBindsItAndOpensMainScreen() {
		login(host.launch(), "13800000001");
		DriverLoginChooseCarActivity choose = waitForTop(DriverLoginChooseCarActivity.class);
		// 车辆列表第一次没取到: 加载框照样收起
		host.server.failNext("getSearchMCHCar");
		host.click(choose.findViewById(R.id.choose_car_btn));
		DriverLoginChooseCarActivity2 failed = waitForTop(DriverLoginChooseCarActivity2.class);
		// Lets pending main-thread work run before the dialog state is read.
		host.settle();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// Going back returns to the choose screen, so the next click starts a new list load that
		// succeeds.
		failed.onBackPressed();
		host.settle();

		host.click(choose.findViewById(R.id.choose_car_btn));
		DriverLoginChooseCarActivity2 list = waitForTop(DriverLoginChooseCarActivity2.class);
		ListView listView = list.findViewById(R.id.listView);
		host.waitFor(() -> listView.getCount() > 0);
		// The server's full list for this driver, in the order the adapter shows it.
		assertEquals(List.of("闽B11111", "闽A12388", "闽B22222"), items(listView));

		// Searching "闽B" keeps the two plates that start with it and drops 闽A12388.
		type(list, R.id.input_et, "闽B");
		host.click(list.findViewById(R.id.search_btn));
		host.waitFor(() -> listView.getCount() == 2);
		assertEquals(List.of("闽B11111", "闽B22222"), items(listView));

		// Position 1 of the filtered list is 闽B22222. Picking it closes the list screen and writes
		// the plate onto the choose screen.
		pick(listView, 1);
		assertEquals(choose, host.top());
		assertEquals("闽B22222", text(choose, R.id.choose_car_result_tv));

		host.click(choose.findViewById(R.id.login_btn));
		waitForTop(DriverMainActivity.class);
		// The bind reached the server: car 206, the one chosen as 闽B22222, is now held by 1001.
		// Its service type "2" is stored locally with it.
		assertEquals("1001", host.server.carHolder("206"));
		DriverInfo stored = DriverSPHelper.getDriverInfo(host.app);
		assertEquals("206", stored.getCarId());
		assertEquals("闽B22222", stored.getCarNum());
		assertEquals("2", stored.getServiceType());
	}

	/** 选好的车在绑定前被别的司机占了: 提示绑定失败, 留在选车页 */
	@Test
	public void carTakenMeanwhileShowsBindFailed() {
		login(host.launch(), "13800000001");
		DriverLoginChooseCarActivity choose = waitForTop(DriverLoginChooseCarActivity.class);
		host.click(choose.findViewById(R.id.choose_car_btn));
		ListView listView = waitForTop(DriverLoginChooseCarActivity2.class).findViewById(R.id.listView);
		// Waits for all three cars before picking, so position 0 is 闽B11111.
		host.waitFor(() -> listView.getCount() == 3);
		pick(listView, 0);
		assertEquals("闽B11111", text(choose, R.id.choose_car_result_tv));

		// 另一位司机 (1003) 的应用先绑了这辆车
		assertTrue(DriverJsonTools.updateDriverCarInfo("1003", "204"));
		host.click(choose.findViewById(R.id.login_btn));
		waitForToast(R.string.toast_binding_failed_and_choose_again);
		assertEquals(choose, host.top());
		assertEquals("1003", host.server.carHolder("204"));
		// After the refused bind, no car id is stored for this driver.
		assertEquals("", DriverSPHelper.getDriverInfo(host.app).getCarId());
	}

	// ---- helpers ----

	private void login(DriverLoginActivity login, String mobile) {
		getCode(login, mobile);
		type(login, R.id.vc_et, host.server.smsCode(mobile));
		host.click(login.findViewById(R.id.login_btn));
	}

	/**
	 * Asserts the button is clickable, so it cannot be called within 60 seconds of an earlier
	 * request on the same screen. It returns only after the sent toast has appeared and been
	 * cleared.
	 */
	private void getCode(DriverLoginActivity login, String mobile) {
		type(login, R.id.tel_et, mobile);
		Button getCode = login.findViewById(R.id.get_vc_btn);
		assertTrue(getCode.isClickable());
		host.click(getCode);
		waitForToast(R.string.toast_verification_code_send_user_phone);
	}

	private void type(Activity activity, int id, String text) {
		EditText edit = activity.findViewById(id);
		edit.setText(text);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Resetting after the match keeps a later call for the same text from matching this toast
	 * again.
	 */
	private void waitForToast(int resId) {
		String expected = host.app.getString(resId);
		host.waitFor(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
		ShadowToast.reset();
	}

	/**
	 * host.top() may be null or another screen while the wait runs. The cast happens only after
	 * the wait has seen the requested type.
	 */
	private <T extends Activity> T waitForTop(Class<T> type) {
		host.waitFor(() -> type.isInstance(host.top()));
		return type.cast(host.top());
	}

	/**
	 * The first settle lets the list lay out its rows before the click. The second lets the chosen
	 * result reach the choose screen before callers assert.
	 */
	private void pick(ListView listView, int position) {
		host.settle();
		shadowOf(listView).performItemClick(position);
		host.settle();
	}

	/**
	 * String.valueOf gives each adapter item's text, which for these lists is the plate number.
	 */
	private static List<String> items(ListView listView) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < listView.getCount(); i++) {
			out.add(String.valueOf(listView.getItemAtPosition(i)));
		}
		return out;
	}

	/** 如登录时那样建的司机 */
	private static DriverInfo driver(String id, String mobile, String carId, String carNum, String serviceType) {
		DriverInfo d = new DriverInfo();
		d.setDriverId(id);
		d.setTelNumStr(mobile);
		d.setCarId(carId);
		d.setCarNum(carNum);
		d.setChId("M1");
		d.setChName("福州快援救援车队");
		d.setDriverName("司机");
		d.setStatus(1);
		d.setServiceType(serviceType);
		return d;
	}

	/**
	 * Must run before host.launch(), so the launcher sees this driver when it starts.
	 */
	private void store(DriverInfo d) {
		((DriverApplication) host.app).setDriverInfo(d);
	}
}
