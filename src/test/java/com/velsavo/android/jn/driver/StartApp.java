/*
 * Launches the app from its launcher screen through AndroidHost, then prints the application
 * class, the top screen's class and every text on that screen.
 */
package com.velsavo.android.jn.driver;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * 启动命令 (README): 如 Android 那样启动应用 —— 清单里的 DriverApplication, 启动器 DriverLoginActivity
 * 走完生命周期 —— 并打印打开的界面. 不在默认测试集中.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		AndroidHost host = new AndroidHost();
		try {
			host.launch();
			Activity screen = host.top();
			System.out.println("应用: " + screen.getApplication().getClass().getName());
			System.out.println("界面: " + screen.getClass().getName());
			for (String text : AndroidHost.texts(screen.getWindow().getDecorView())) {
				System.out.println("  " + text);
			}
		} finally {
			// Closes the host even when launching fails.
			host.close();
		}
	}
}
