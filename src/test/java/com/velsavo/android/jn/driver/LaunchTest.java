/*
 * Checks the app's launcher entry. A fresh AndroidHost is built before the test and closed after
 * it. The test then checks the login screen's application class, its phone and code fields, the
 * get-code button label, and that the login screen is the top activity.
 */
package com.velsavo.android.jn.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.EditText;

import com.velsavo.android.jn.driver.activity.DriverLoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** 启动器在 DriverApplication 之下启动, 显示登录表单 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	/**
	 * Recreated in setUp and closed in tearDown, so each test starts from a newly launched host.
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
	public void launcherShowsLoginForm() {
		DriverLoginActivity login = host.launch();
		assertTrue(login.getApplication() instanceof DriverApplication);
		EditText tel = login.findViewById(R.id.tel_et);
		EditText code = login.findViewById(R.id.vc_et);
		Button getCode = login.findViewById(R.id.get_vc_btn);
		Button loginBtn = login.findViewById(R.id.login_btn);
		assertNotNull(tel);
		assertNotNull(code);
		// The get-code button starts with its idle label. LoginTest checks that the button returns
		// to this same label once the 60-second countdown ends.
		assertEquals(login.getString(R.string.login_obtain_info), getCode.getText().toString());
		assertTrue(loginBtn.isShown());
		assertEquals(login, host.top());
	}
}
