/*
 * Calls the app's entry points directly, without going through its screens: the database helper,
 * two singleton task pollers and two main methods. Each test gets a fresh AndroidHost. The
 * singletons outlive a single test, so tearDown stops the GetNewTaskManager poller and waits for
 * its thread before closing the host.
 */
package com.velsavo.android.jn.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velsavo.android.jn.driver.control.GetNewTaskManager;
import com.velsavo.android.jn.driver.control.GetNewTaskThreadOld;
import com.velsavo.android.jn.driver.db.MyDBUtil;
import com.velsavo.android.jn.driver.model.DriverInfo;
import com.velsavo.android.jn.driver.model.TaskBean;
import com.velsavo.android.jn.driver.test.TestMain;
import com.x2s.nio.common.ParseUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** 代码对外的调用与 main: 数据库、演示用的任务轮询、TestMain、ParseUtil.main */
@RunWith(RobolectricTestRunner.class)
public class EntryPointsTest {

	private AndroidHost host;

	@Before
	public void setUp() throws Exception {
		host = new AndroidHost();
	}

	@After
	public void tearDown() throws Exception {
		// 单例轮询都留在停止状态
		Thread poller = poller();
		// The poller thread is captured before stop because it may exit afterwards and could then
		// no longer be found by name.
		GetNewTaskManager.getInstance().stop();
		if (poller != null) {
			poller.join(5000);
		}
		host.close();
	}

	@Test
	public void myDbUtilCreatesTableAndSavesObjects() {
		MyDBUtil dbUtil = new MyDBUtil(host.app);
		DriverInfo driver = new DriverInfo();
		driver.setDriverId("1000");
		driver.setCarId("201");
		driver.setCarNum("闽A12345");
		driver.setTelNumStr("13800000000");
		driver.setStatus(1);
		dbUtil.save(driver);
		// 再建一次: 内置用户仍只一行
		new MyDBUtil(host.app);

		// The file is opened read-only and queried directly, so the test checks the real columns
		// and rows rather than going through the helper.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(host.app.getDatabasePath("jinuo-db").getPath(), null,
				SQLiteDatabase.OPEN_READONLY);
		try {
			assertEquals(1, db.getVersion());
			Cursor c = db.rawQuery("SELECT mCarId, mCarNum, mTelNumStr, mStatus FROM DriverInfo WHERE mDriverId = ?",
					new String[] { "1000" });
			assertTrue(c.moveToFirst());
			assertEquals("201", c.getString(0));
			assertEquals("闽A12345", c.getString(1));
			assertEquals("13800000000", c.getString(2));
			assertEquals(1, c.getInt(3));
			c.close();
			c = db.rawQuery("SELECT userName, password FROM User", null);
			assertTrue(c.moveToFirst());
			assertEquals("张三", c.getString(0));
			assertEquals("124", c.getString(1));
			// Still one row after the helper was constructed a second time.
			assertEquals(1, c.getCount());
			c.close();
		} finally {
			db.close();
		}
	}

	/** 每批交给监听者; 停了再开会立即再取一次, 直到交过 7 个以上, 列表只留最后 5 个 */
	@Test
	public void getNewTaskManagerDeliversBatchesAndKeepsLastFive() throws Exception {
		GetNewTaskManager manager = GetNewTaskManager.getInstance();
		List<TaskBean> delivered = Collections.synchronizedList(new ArrayList<TaskBean>());
		GetNewTaskManager.GetNewTaskCallbackListener listener = delivered::addAll;
		// Each start/stop cycle lets the poller deliver one batch. It runs at most 200 rounds and
		// stops once seven or more tasks have arrived.
		for (int round = 0; round < 200 && delivered.size() < 7; round++) {
			manager.start(listener);
			// TIMED_WAITING means the poller has finished a fetch and is sleeping before the next
			// one.
			host.waitFor(() -> poller() != null && poller().getState() == Thread.State.TIMED_WAITING);
			Thread poller = poller();
			manager.stop();
			poller.join(5000);
			assertFalse(poller.isAlive());
			assertTrue(manager.getIsStopped());
		}
		assertTrue(delivered.size() >= 7);
		// The manager's list must equal the last five tasks handed to the listener, in the same
		// order.
		assertEquals(delivered.subList(delivered.size() - 5, delivered.size()), manager.getNewTaskList());
	}

	/** 停了立即再开: 旧的轮询线程照样结束, 不与新的一起轮询 */
	@Test
	public void getNewTaskManagerQuickRestartEndsTheOldPoller() throws Exception {
		GetNewTaskManager manager = GetNewTaskManager.getInstance();
		manager.start(null);
		host.waitFor(() -> poller() != null && poller().getState() == Thread.State.TIMED_WAITING);
		Thread old = poller();
		manager.stop();
		// Restarts before the old thread has had a chance to exit.
		manager.start(null);
		old.join(5000);
		assertFalse(old.isAlive());
	}

	/** 取一次后暂停 (打断其睡眠) 不再取; 恢复再取一次; 恢复赶在它进入等待之前也一样; 关闭后线程结束 */
	@Test
	public void getNewTaskThreadOldPollsPausesResumesAndCloses() throws Exception {
		GetNewTaskThreadOld thread = GetNewTaskThreadOld.getInstance();
		try {
			thread.start();
			host.waitFor(() -> thread.getState() == Thread.State.TIMED_WAITING);
			assertEquals(1, thread.getNewTaskList().size());

			thread.onThreadPause();
			// The interrupt cuts its sleep short, so it sees the pause at once instead of after
			// the full interval.
			thread.interrupt();
			host.waitFor(() -> thread.getState() == Thread.State.WAITING);
			assertEquals(1, thread.getNewTaskList().size());

			thread.onThreadResume();
			host.waitFor(() -> thread.getNewTaskList().size() == 2 && thread.getState() == Thread.State.TIMED_WAITING);

			// Holding the thread's own monitor keeps it from entering its wait, which lets the
			// resume land in the gap before it waits.
			synchronized (thread) {
				thread.onThreadPause();
				thread.interrupt();
				// 它看到了暂停, 正等着进入等待
				host.waitFor(() -> thread.getState() == Thread.State.BLOCKED
						&& "onThreadWait".equals(thread.getStackTrace()[0].getMethodName()));
				// Resumes while the thread is still blocked on the monitor. After the block ends
				// it should poll again rather than wait.
				thread.onThreadResume();
			}
			host.waitFor(() -> thread.getNewTaskList().size() == 3 && thread.getState() == Thread.State.TIMED_WAITING);
		} finally {
			// Closes even when an assertion fails, so the singleton does not go on polling into
			// later tests.
			thread.closeThread();
			thread.join(5000);
		}
		assertFalse(thread.isAlive());
		assertTrue(thread.isClose());
		assertEquals(3, thread.getNewTaskList().size());
	}

	/** TestMain 的 URL 经代理设置到了替身: 打印的是司机 13800000000 的订单 */
	@Test
	public void testMainPrintsOrdersJsonFromTheStandIn() throws Exception {
		// Everything main prints is captured and parsed as one JSON object.
		JSONObject json = new JSONObject(stdout(() -> TestMain.main(new String[0])));
		assertEquals(1, json.getInt("status"));
		JSONArray orders = json.getJSONArray("msg");
		assertEquals(2, orders.length());
		assertEquals("303", orders.getJSONObject(0).getString("orderId"));
		assertEquals("302", orders.getJSONObject(1).getString("orderId"));
	}

	@Test
	public void parseUtilMainPrintsOrderIdOfSample() throws Exception {
		assertEquals("12", stdout(() -> ParseUtil.main(new String[0])).trim());
	}

	/** GetNewTaskManager 的轮询线程 (还活着的), 没有为 null */
	private static Thread poller() {
		// Finds the poller by thread name among all live threads, since the manager does not
		// expose it.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if ("CancelableThread".equals(t.getName()) && t.isAlive()) {
				return t;
			}
		}
		return null;
	}

	private static String stdout(Runnable main) {
		PrintStream old = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// Autoflush is on, and UTF-8 is used for both writing and decoding so non-ASCII output
		// comes back intact.
		System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
		try {
			main.run();
		} finally {
			// Restored even if main throws, so later output is not lost in the buffer.
			System.setOut(old);
		}
		return buffer.toString(StandardCharsets.UTF_8);
	}
}
