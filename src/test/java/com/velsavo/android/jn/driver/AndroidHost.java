/*
 * Drives the app inside Robolectric for tests. It starts the platform server on the HTTP and push
 * ports, keeps its own back stack of activity controllers, and turns each intent the app starts
 * into a built activity, a service start command or an entry in outside. Actions such as launch,
 * logIn, click and locate end in settle or waitFor. Both loop over step, which advances the main
 * looper by the real time elapsed, delivers started services and activities, and removes finishing
 * ones. close rethrows the first background crash.
 */
package com.velsavo.android.jn.driver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.velsavo.android.jn.driver.activity.DriverLoginActivity;
import com.velsavo.android.jn.driver.message.client.CIMConnectorManager;
import com.velsavo.android.jn.driver.message.client.CIMPushService;
import com.velsavo.android.jn.driver.model.DriverInfo;
import com.wyjy.nio.constant.WyjyConstant;
import com.x2s.nio.mutual.SentBody;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import standin.PlatformServer;

/**
 * 测试与启动命令的宿主: 做 Robolectric 不替应用做的 Android 那部分 ——
 * 建起应用所启动的每个 Activity (singleTask 的主界面经 onNewIntent 收到新 Intent),
 * 建起被启动的 CIMPushService 并交给它每个启动命令, 回送 Activity 结果, 充当相机,
 * 并跑主线程 (按真实流逝的时间推进时钟) 直到后台工作停下.
 */
public class AndroidHost {

	/**
	 * The HTTP port can be overridden with a JVM system property. The push port is fixed.
	 */
	public static final int HTTP_PORT = Integer.getInteger("standin.http.port", 18080);
	public static final int PUSH_PORT = 23456;

	/** 一个已启动的 Activity: 它的控制器、启动它的 Intent、请求码和调用者 */
	private static class Started {
		ActivityController<? extends Activity> controller;
		Intent intent;
		/**
		 * -1 marks a plain start. remove hands a result back only when the code is 0 or more.
		 */
		int requestCode;
		/**
		 * The activity that was on top when this one started. It is the one that receives the
		 * result.
		 */
		Activity caller;
	}

	public final PlatformServer server;
	public final Application app;
	/** 发给其他应用的 Intent: 拨号、相机、安装器、桌面 */
	public final List<Intent> outside = new ArrayList<Intent>();
	/**
	 * Index 0 is the bottom of the stack and the last entry is the foreground activity.
	 */
	private final List<Started> stack = new ArrayList<Started>();
	/**
	 * Null until the first started-service intent arrives, and reset to null after the service
	 * stops itself.
	 */
	private ServiceController<CIMPushService> service;
	private final MediaFiles media;
	/**
	 * Grows by one for each start command delivered, giving every onStartCommand call a distinct
	 * id.
	 */
	private int startId;
	/**
	 * System.nanoTime of the previous step. Each step advances the looper by the real time that
	 * has passed since then.
	 */
	private long lastTick = System.nanoTime();
	/** 后台线程上没接住的异常: 在 Android 上应用会因之崩溃 */
	private final List<Throwable> crashes = Collections.synchronizedList(new ArrayList<Throwable>());

	public AndroidHost() throws IOException {
		server = PlatformServer.start(HTTP_PORT, PUSH_PORT);
		app = RuntimeEnvironment.getApplication();
		// Replaces the default handler for the whole JVM. close puts null back and then throws the
		// first collected crash.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		// 提示音: 设备能放 res/raw 里的任何声音
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(400, 0));
		// 媒体库: 相机 Intent 发出前, Android 让它扫描 EXTRA_OUTPUT 的文件, 换成内容 Uri
		media = Robolectric.buildContentProvider(MediaFiles.class).create(MediaStore.AUTHORITY).get();
	}

	/** 媒体库: 扫描一个文件给出它的内容 Uri (相机按它找回该文件) */
	public static class MediaFiles extends ContentProvider {
		/**
		 * A file's index in this list is the last path segment of the Uri handed out for it. The
		 * second scanned file, for example, gets a Uri ending in /1.
		 */
		private final List<File> files = new ArrayList<File>();

		@Override
		public synchronized Bundle call(String method, String path, Bundle extras) {
			// Only the scan_file call is answered. Every other method name gets null.
			if (!"scan_file".equals(method)) {
				return null;
			}
			files.add(new File(path));
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/file/" + (files.size() - 1)));
			return out;
		}

		synchronized File file(Uri uri) {
			// Throws if the segment is not a number or lies past the list end, which never happens
			// for Uris this provider produced.
			return files.get(Integer.parseInt(uri.getLastPathSegment()));
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// The app reaches this provider only through call, so the data methods just return
			// null or 0.
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** 如桌面那样启动应用的启动器界面 */
	public DriverLoginActivity launch() {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setClass(app, DriverLoginActivity.class);
		// -1 means no result is expected back from this start.
		start(intent, -1);
		// 自动登录时它会在 settle 中结束, 所以先取下来
		DriverLoginActivity login = (DriverLoginActivity) stack.get(stack.size() - 1).controller.get();
		settle();
		return login;
	}

	/** 如新用户那样登录: 填手机号, 取验证码, 填短信带来的码, 点登录 */
	public void logIn(DriverLoginActivity login, String mobile) {
		((TextView) login.findViewById(R.id.tel_et)).setText(mobile);
		// click settles before and after the tap. The wait that follows polls until the server has
		// recorded a code for this number.
		click(login.findViewById(R.id.get_vc_btn));
		waitFor(() -> server.smsCode(mobile) != null);
		((TextView) login.findViewById(R.id.vc_et)).setText(server.smsCode(mobile));
		click(login.findViewById(R.id.login_btn));
	}

	/** 等主界面打开、推送绑定了该司机 */
	public DriverMainActivity mainScreen(String driverId) {
		// Both conditions are checked because the main screen can appear before the push
		// connection is bound.
		waitFor(() -> top() instanceof DriverMainActivity && server.isOnline(driverId));
		settle();
		return (DriverMainActivity) top();
	}

	/** 已登录过的司机 (应用按登录所得存下它) 再次启动应用, 自动登录到主界面 */
	public DriverMainActivity startAs(String id, String mobile, String name, String carId, String carNum, String type) {
		DriverInfo driver = new DriverInfo();
		driver.setDriverId(id);
		driver.setCarId(carId);
		driver.setChId("M1");
		driver.setChName("福州快援救援车队");
		driver.setDriverName(name);
		driver.setTelNumStr(mobile);
		driver.setCarNum(carNum);
		driver.setStatus(1);
		driver.setServiceType(type);
		((DriverApplication) app).setDriverInfo(driver);
		// With a driver already stored, launch leads straight on to the main screen without the
		// login form.
		launch();
		return mainScreen(id);
	}

	/** 另一台设备 (一条裸推送连接) 替该司机发一个任务请求, 等到平台应答 */
	public void otherDevice(String sendkey, long orderId, String driverId) throws Exception {
		// A bare push connection, independent of the app's own service.
		try (Socket socket = new Socket("127.0.0.1", PUSH_PORT)) {
			// The output stream is created first. ObjectInputStream's constructor blocks until the
			// peer's stream header arrives.
			ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
			ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
			SentBody body = new SentBody();
			body.setKey(WyjyConstant.RequestKey.TASK_ORDER_KEY);
			body.put("sendkey", sendkey);
			body.put("orderidkey", String.valueOf(orderId));
			body.put("driveridkey", driverId);
			out.writeObject(body);
			out.flush();
			// Blocks until one reply object arrives. Its content is ignored; it only shows that
			// the platform has handled the request.
			in.readObject();
		}
		// Lets the app process whatever pushes the request triggered before the test continues.
		settle();
	}

	/** 设备给出一次 GPS 定位 (WGS-84, 如设备所给) */
	public void locate(double lat, double lng) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		// Accuracy, wall time and elapsed realtime are all filled in, as on a real GPS fix.
		fix.setAccuracy(5);
		fix.setTime(System.currentTimeMillis());
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
	}

	/** 打开新任务列表的第一项, 在详情里点接单 */
	public void openAndAccept(ListView list) {
		settle();
		// The first row's view is built from the adapter and clicked at position 0, id 0, as a tap
		// on that row would be.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		settle();
		// The detail opens as a dialog, so the latest dialog is the one holding the accept button.
		click(ShadowDialog.getLatestDialog().findViewById(R.id.bottom_btn));
	}

	/** 平台收到的最后一个请求: 按请求的 key (如 client_bind) 或 sendkey (如 "104") 找 */
	public SentBody lastSent(String key) {
		SentBody last = null;
		for (SentBody body : server.received()) {
			// Each match overwrites the last, so the most recent matching request wins. The result
			// is null when nothing matched.
			if (key.equals(body.getKey()) || key.equals(body.get("sendkey"))) {
				last = body;
			}
		}
		return last;
	}

	public void close() {
		// Finishes from the top down. The following step removes them and delivers any pending
		// results.
		for (int i = stack.size() - 1; i >= 0; i--) {
			stack.get(i).controller.get().finish();
		}
		step();
		if (service != null) {
			// The connector manager is destroyed before the service itself.
			CIMConnectorManager.getManager(service.get()).destroy();
			service.destroy();
		}
		server.stop();
		Thread.setDefaultUncaughtExceptionHandler(null);
		// The check comes after all cleanup, so a crash still leaves the server stopped and the
		// handler reset.
		if (!crashes.isEmpty()) {
			throw new AssertionError("应用在后台线程上崩溃", crashes.get(0));
		}
	}

	/** 最上面的 Activity */
	public Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
	}

	@SuppressWarnings("unchecked")
	public <T extends Activity> T find(Class<T> type) {
		// Searches from the top, so the newest instance of a type wins.
		for (int i = stack.size() - 1; i >= 0; i--) {
			Activity activity = stack.get(i).controller.get();
			if (type.isInstance(activity)) {
				return (T) activity;
			}
		}
		return null;
	}

	/** 系统回收并重建最上面的 Activity (如相机开着时): 存下它的状态, 交给新建的那个 */
	public Activity recreate() {
		ActivityController<? extends Activity> controller = stack.get(stack.size() - 1).controller;
		// The controller saves the instance state, destroys the activity and builds a new instance
		// from that state. get then returns the new instance.
		controller.recreate();
		return controller.get();
	}

	public CIMPushService service() {
		return service == null ? null : service.get();
	}

	/** 点击: 先让界面跑完, 再点, 再等后台工作停下 */
	public void click(View view) {
		settle();
		view.performClick();
		settle();
	}

	/** 按返回键 */
	public void back() {
		Activity activity = top();
		// The key event goes straight to onKeyDown, with no view dispatch in between.
		activity.onKeyDown(android.view.KeyEvent.KEYCODE_BACK,
				new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
		settle();
	}

	/** 跑到无事可做 (主线程空闲、无新启动, 且安静了一段时间) */
	public void settle() {
		// Counts as settled after 400 ms in a row of real time in which no step found work.
		run(null, 400);
	}

	/** 跑到条件成立 */
	public void waitFor(BooleanSupplier condition) {
		// With a condition and zero quiet time, run returns true only when the condition holds.
		// False means the 20-second limit passed or the wait was interrupted.
		if (!run(condition, 0)) {
			throw new AssertionError("timed out waiting");
		}
	}

	/** 把时钟往前拨 (定时任务、倒计时) */
	public void advance(Duration duration) {
		// Runs every main-thread task falling due within the duration, then settles so the work it
		// started is processed.
		shadowOf(Looper.getMainLooper()).idleFor(duration);
		settle();
	}

	private boolean run(BooleanSupplier condition, long quietMs) {
		// A hard limit of 20 seconds of real time applies to both settle and waitFor.
		long deadline = System.currentTimeMillis() + 20000;
		long quietSince = System.currentTimeMillis();
		while (System.currentTimeMillis() < deadline) {
			boolean busy = step();
			// The condition is checked after each step, so a step that makes it true ends the wait
			// at once.
			if (condition != null && condition.getAsBoolean()) {
				return true;
			}
			long now = System.currentTimeMillis();
			// Any busy step restarts the quiet window. If a background reply posts work at 300 ms,
			// settle waits until 400 ms after that step. With a condition set, this branch never
			// returns.
			if (busy) {
				quietSince = now;
			} else if (condition == null && now - quietSince >= quietMs) {
				return true;
			}
			try {
				// The 5 ms sleep lets background threads run and real time pass between steps.
				Thread.sleep(5);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return false;
	}

	/** 一步: 推进时钟跑主线程, 交付启动的 Service, 收掉结束的 Activity, 交付启动的 Activity */
	private boolean step() {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// Checked before idling, so main-thread work still pending at this moment marks the step
		// as busy.
		boolean busy = !looper.isIdle();
		long now = System.nanoTime();
		// Advances by the real time since the last step. After 12 ms, for example, every task due
		// within those 12 ms runs.
		looper.idleFor(Duration.ofNanos(now - lastTick));
		lastTick = now;
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			busy = true;
			// The first started-service intent builds and creates the service. Later intents reuse
			// it and only receive onStartCommand.
			if (service == null) {
				service = Robolectric.buildService(CIMPushService.class, intent).create();
			}
			service.get().onStartCommand(intent, 0, ++startId);
		}
		// A service that called stopSelf is destroyed and forgotten, so the next start builds a
		// fresh one.
		if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
			service.destroy();
			service = null;
		}
		// 如 Android 那样, 结束中的 Activity 在下一个被启动的 Activity 交付之前就收掉
		busy |= removeFinishing();
		ShadowActivity.IntentForResult started;
		while ((started = shadowOf(app).getNextStartedActivityForResult()) != null) {
			// Pops the same start from the plain started-activity queue too, so it is not picked
			// up a second time.
			shadowOf(app).getNextStartedActivity();
			busy = true;
			start(started.intent, started.requestCode);
			// Removes activities that finished during their own setup, such as a login screen that
			// closes itself, before the next start is delivered.
			removeFinishing();
		}
		return busy;
	}

	/** 收掉结束中的 Activity; 有则为真 */
	private boolean removeFinishing() {
		boolean removed = false;
		for (int i = stack.size() - 1; i >= 0; i--) {
			Started s = stack.get(i);
			if (s.controller.get().isFinishing()) {
				removed = true;
				remove(s);
			}
		}
		return removed;
	}

	private void start(Intent intent, int requestCode) {
		// An intent without a component targets another app. It is only recorded, unless it is a
		// camera capture, which is answered here.
		if (intent.getComponent() == null) {
			outside.add(intent);
			if (MediaStore.ACTION_IMAGE_CAPTURE.equals(intent.getAction())) {
				takePhoto(intent);
			}
			return;
		}
		String name = intent.getComponent().getClassName();
		Started existing = null;
		// The loop keeps the last match, so existing is the topmost instance of that class that is
		// not finishing.
		for (Started s : stack) {
			if (s.controller.get().getClass().getName().equals(name) && !s.controller.get().isFinishing()) {
				existing = s;
			}
		}
		// Only the main screen is treated as singleTask. Every other class counts as a standard
		// launch.
		boolean singleTask = name.equals(DriverMainActivity.class.getName());
		if (existing != null && (singleTask || (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0)) {
			// 清掉它上面的 Activity
			for (int i = stack.size() - 1; stack.get(i) != existing; i--) {
				stack.get(i).controller.get().finish();
				remove(stack.get(i));
			}
			if (singleTask) {
				existing.controller.newIntent(intent);
				return;
			}
			// With CLEAR_TOP and no singleTask, the old instance is dropped too and a fresh one is
			// built below.
			existing.controller.get().finish();
			remove(existing);
		} else if (existing != null && (intent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0) {
			Started top = stack.get(stack.size() - 1);
			if (top != existing) {
				top.controller.pause().stop();
				stack.remove(existing);
				stack.add(existing);
				existing.controller.restart().start().resume();
			}
			existing.controller.newIntent(intent);
			return;
		}
		Started s = new Started();
		s.intent = intent;
		s.requestCode = requestCode;
		// The caller is taken before the new entry is pushed, so it is the activity that started
		// this one.
		s.caller = top();
		if (!stack.isEmpty()) {
			Started below = stack.get(stack.size() - 1);
			// An activity below that is already finishing is not paused or stopped again.
			if (!below.controller.get().isFinishing()) {
				below.controller.pause().stop();
			}
		}
		try {
			Class<? extends Activity> type = Class.forName(name).asSubclass(Activity.class);
			s.controller = Robolectric.buildActivity(type, intent);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
		stack.add(s);
		// setup drives the new activity through create, start, resume and visible.
		s.controller.setup();
	}

	/** 结束一个 Activity; 它若为结果而启动, 把结果交回调用者; 露出来的 Activity 回到前台 */
	private void remove(Started s) {
		// Taken before the removal, since afterwards the stack no longer contains s.
		boolean wasTop = stack.get(stack.size() - 1) == s;
		stack.remove(s);
		s.controller.pause().stop().destroy();
		// A result goes back only for starts made with a request code, and only to a caller still
		// alive.
		if (s.requestCode >= 0 && s.caller != null && !s.caller.isFinishing()) {
			ShadowActivity finished = shadowOf(s.controller.get());
			// The caller receives its original intent together with the finished activity's result
			// code and data.
			shadowOf(s.caller).receiveResult(s.intent, finished.getResultCode(), finished.getResultIntent());
		}
		// The activity underneath resumes only when the removed one was in front.
		if (wasTop && !stack.isEmpty()) {
			Started top = stack.get(stack.size() - 1);
			if (!top.controller.get().isFinishing()) {
				top.controller.restart().start().resume();
			}
		}
	}

	/** 相机: 把一张 JPEG 写到 EXTRA_OUTPUT 所指之处, 回 RESULT_OK */
	private void takePhoto(Intent intent) {
		Uri uri = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		try {
			// A 640×480 gradient: red grows with x, green grows with y, and blue stays at 0x40.
			// Pixel (320, 240), for example, is 0x7F7F40.
			BufferedImage image = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
			for (int x = 0; x < 640; x++) {
				for (int y = 0; y < 480; y++) {
					image.setRGB(x, y, (x * 255 / 640) << 16 | (y * 255 / 480) << 8 | 0x40);
				}
			}
			// A content Uri is resolved through the media provider's list. Any other Uri is
			// treated as a plain file path.
			ImageIO.write(image, "jpg", "content".equals(uri.getScheme()) ? media.file(uri) : new File(uri.getPath()));
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		// The camera was started from the activity on top. It gets RESULT_OK with no data, because
		// the photo sits at EXTRA_OUTPUT.
		shadowOf(top()).receiveResult(intent, Activity.RESULT_OK, null);
	}

	/** 屏幕上看得见的文字 (文字, 或空输入框的提示) */
	public static List<String> texts(View view) {
		List<String> out = new ArrayList<String>();
		collect(view, out);
		return out;
	}

	private static void collect(View view, List<String> out) {
		// GONE and INVISIBLE views are skipped along with all their children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			// An empty EditText counts its hint as the visible text.
			if (text.length() == 0 && view instanceof EditText && ((EditText) view).getHint() != null) {
				text = ((EditText) view).getHint();
			}
			if (text.length() > 0) {
				out.add(text.toString());
			}
		}
		// Children are visited depth-first in child order, so the list follows the layout order.
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), out);
			}
		}
	}
}
