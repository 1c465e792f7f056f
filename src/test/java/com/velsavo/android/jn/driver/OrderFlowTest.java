/*
 * Follows orders that the seed data already has in service through the screens after acceptance:
 * navigation, cancellation by the driver, photo taking and upload, and completion, all against the
 * platform server that AndroidHost holds. The helpers chain these steps. navigateTo302 logs in and
 * resumes order 302 from the all-tasks list, photosOf302 confirms arrival on top of that, and
 * takePhotos fills photo slots through the camera intent. SLOTS, IMAGES and TIPS are parallel
 * tables, so one slot index reaches a slot's tappable area, its image and its hint overlay. Server
 * state is read back through host.server after each step.
 */
package com.velsavo.android.jn.driver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velsavo.android.jn.driver.activity.DriverConcelTaskActivity;
import com.velsavo.android.jn.driver.activity.NaviEmulatorActivity;
import com.velsavo.android.jn.driver.activity.TakePictureActivity;
import com.velsavo.android.jn.driver.activity.TaskCompleteActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** 接单之后: 导航、司机取消、拍照上传、完成订单 (沿着种子数据里服务中的订单, 对着替身平台) */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // 照片真的解码: 没有的文件解出 null
public class OrderFlowTest {

	/**
	 * Slot indexes 0 to 3 run left top, right top, left bottom, right bottom; index 3 is only used
	 * for the order that needs four photos.
	 */
	private static final int[] SLOTS = { R.id.left_top_layout, R.id.right_top_layout, R.id.left_bottom_layout,
			R.id.right_bottom_layout };
	/**
	 * The image view of each slot, in the same order as SLOTS.
	 */
	private static final int[] IMAGES = { R.id.left_top_img, R.id.right_top_img, R.id.left_bottom_img,
			R.id.right_bottom_img };
	/**
	 * The hint overlay of each slot; shows treats a slot as filled only when its overlay is GONE.
	 */
	private static final int[] TIPS = { R.id.left_top_info_layout, R.id.right_top_info_layout,
			R.id.left_bottom_info_layout, R.id.right_bottom_info_layout };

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
	public void navigationShowsTaskDialsCustomerAndArrivalOpensPhotos() {
		NaviEmulatorActivity navi = navigateTo302();
		List<String> texts = AndroidHost.texts(navi.getWindow().getDecorView());
		ImageView type = navi.findViewById(R.id.order_type_img);
		// Order 302's type icon is the tow truck drawable.
		assertEquals(R.drawable.ic_task_tuoche, shadowOf(type.getDrawable()).getCreatedFromResId());
		assertTrue(texts.contains("福州市台江区工业路233号"));
		assertTrue(texts.contains("福州市仓山区金山大道618号"));

		// Tapping the summary opens the detail dialog, which here shows the customer phone and no
		// VIP icon.
		host.click(navi.findViewById(R.id.simple_info_layout));
		Dialog detail = ShadowDialog.getLatestDialog();
		assertTrue(detail.isShowing());
		assertTrue(text(detail, R.id.distance_tv).startsWith("距离："));
		assertEquals("福州市台江区工业路233号", text(detail, R.id.rescue_place_tv));
		assertEquals("闽A32100", text(detail, R.id.car_num_tv));
		assertEquals("15500000002", text(detail, R.id.person_phone_tv));
		assertEquals("丰田 卡罗拉", text(detail, R.id.car_type_tv));
		assertEquals("2015-11-04 09:12:05", text(detail, R.id.call_time_tv));
		assertEquals("拖车救援", text(detail, R.id.task_type_tv));
		assertFalse(detail.findViewById(R.id.is_vip_iv).isShown());
		// Tapping the phone icon fires a call intent to the customer's number; host.outside
		// records intents that leave the app, so the last one is the one checked.
		host.click(detail.findViewById(R.id.call_phone_img));
		Intent call = host.outside.get(host.outside.size() - 1);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:15500000002", call.getDataString());
		detail.dismiss();

		// Confirming arrival opens the photo screen and moves the server status from 2 to 3.
		confirmArrival(navi);
		host.waitFor(() -> host.top() instanceof TakePictureActivity);
		assertEquals(3, host.server.order(302).status);
	}

	@Test
	public void failedArrivalShowsItsToast() {
		NaviEmulatorActivity navi = navigateTo302();
		// failNext makes the next updateOrderStatus call on the server fail, so the arrival
		// confirmation gets an error.
		host.server.failNext("updateOrderStatus");
		confirmArrival(navi);
		host.waitFor(() -> "到达操作失败，请重试".equals(ShadowToast.getTextOfLatestToast()));
		// No photo screen is created, and the status stays at 2.
		assertNull(host.find(TakePictureActivity.class));
		assertEquals(2, host.server.order(302).status);
	}

	@Test
	public void driverCancelSendsReasonAndClosesTheOrderScreens() {
		NaviEmulatorActivity navi = navigateTo302();
		// Cancel opens the cancel reason screen on top of navigation.
		host.click(navi.findViewById(R.id.cancel_task_btn));
		Activity cancel = host.top();
		assertTrue(cancel instanceof DriverConcelTaskActivity);
		// The second radio option maps to reason "3", which is sent as ordercancelkey in the type
		// 105 message and stored on the order.
		host.click(cancel.findViewById(R.id.rd02));
		host.click(cancel.findViewById(R.id.confirm_btn));
		host.waitFor(() -> "订单已取消".equals(ShadowToast.getTextOfLatestToast()));
		host.settle();
		assertEquals("3", host.lastSent("105").get("ordercancelkey"));
		// The server status becomes 6 after cancelling; both order screens close and the main
		// screen is on top.
		assertEquals(6, host.server.order(302).status);
		assertEquals("3", host.server.order(302).cancelReason);
		assertTrue(host.top() instanceof DriverMainActivity);
		assertNull(host.find(NaviEmulatorActivity.class));
	}

	@Test
	public void photosAreAllNeededThenUploadedAndCompletionOpens() {
		Activity photos = photosOf302();
		// Order 302 needs three photos, so the fourth slot is hidden.
		assertFalse(photos.findViewById(R.id.right_bottom_layout).isShown());
		takePhotos(photos, 0, 1);
		// Sending with only two of the three slots filled is refused with a toast.
		host.click(photos.findViewById(R.id.send_btn));
		assertEquals("请先拍齐所有照片再上传", ShadowToast.getTextOfLatestToast());
		takePhotos(photos, 2);

		host.click(photos.findViewById(R.id.send_btn));
		host.waitFor(() -> host.top() instanceof TaskCompleteActivity);
		assertEquals("照片上传成功", ShadowToast.getTextOfLatestToast());
		// Photo types run from 1 to 3, one per slot; each stored photo must begin with the bytes
		// FF D8, the JPEG start-of-image marker.
		for (int type = 1; type <= 3; type++) {
			byte[] jpeg = host.server.photo(302, type);
			assertArrayEquals(new byte[] { (byte) 0xFF, (byte) 0xD8 }, new byte[] { jpeg[0], jpeg[1] });
		}
		// There is no fourth photo for this order, and the status ends at 8 once the photos are
		// in.
		assertNull(host.server.photo(302, 4));
		assertEquals(8, host.server.order(302).status);
	}

	/** 上传中的进度框关不掉 (不能重拍); 上传中离开拍照界面, 照片照样都传上去 */
	@Test
	public void uploadRunningKeepsItsDialogAndFinishesAfterLeaving() {
		Activity photos = photosOf302();
		takePhotos(photos, 0, 1, 2);
		// 平台答复之前 (占着替身)
		synchronized (host.server) {
			host.click(photos.findViewById(R.id.send_btn));
			Dialog uploading = ShadowDialog.getLatestDialog();
			// A back press on the progress dialog does not dismiss it while the upload is pending.
			uploading.onBackPressed();
			assertTrue(uploading.isShowing());
			// Leaving through the come-back button destroys the photo screen while the upload is
			// still unanswered.
			host.click(photos.findViewById(R.id.come_back_btn));
			assertTrue(photos.isDestroyed());
		}
		// Once the block ends the upload goes on: the test waits for type 3, then checks types 1
		// and 2.
		host.waitFor(() -> host.server.photo(302, 3) != null);
		assertNotNull(host.server.photo(302, 1));
		assertNotNull(host.server.photo(302, 2));
	}

	/** 相机开着时系统收掉了拍照界面: 重建后拍到的照片照样放进所点的位 */
	@Test
	public void photoTakenWhileTheScreenWasRecreatedIsKept() {
		Activity before = photosOf302();
		host.settle();
		// The tap is made on the old instance and the photo must land in slot 1 of the new one, so
		// the chosen slot index has to survive recreation.
		before.findViewById(SLOTS[1]).performClick();
		Activity photos = host.recreate();
		host.settle();
		assertTrue(shows(photos, 1));
		assertFalse(shows(photos, 0));
	}

	@Test
	public void wykOrderNeedsFourPhotosAndResendUploadsOnlyTheFailedOne() {
		// Driver 1002 resumes order 304, which goes straight to the photo screen and needs all
		// four slots.
		DriverMainActivity main = host.startAs("1002", "13800000002", "王师傅", "202", "闽A54321", "2");
		openFromAllTasks(main, 304);
		host.waitFor(() -> host.top() instanceof TakePictureActivity);
		Activity photos = host.top();
		takePhotos(photos, 0, 1, 2);
		host.click(photos.findViewById(R.id.send_btn));
		assertEquals("请先拍齐所有照片再上传", ShadowToast.getTextOfLatestToast());
		takePhotos(photos, 3);

		// The next uploadImg call fails. Afterwards only type 1 is missing while types 2 and 4
		// were stored, so one failure does not stop the other uploads.
		host.server.failNext("uploadImg");
		host.click(photos.findViewById(R.id.send_btn));
		host.waitFor(() -> "照片上传失败，请重试".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(host.server.photo(304, 1));
		// Keeps the stored array for type 2 so the test can check the resend does not replace it.
		byte[] second = host.server.photo(304, 2);
		assertNotNull(host.server.photo(304, 4));

		host.click(photos.findViewById(R.id.send_btn));
		host.waitFor(() -> host.top() instanceof TaskCompleteActivity);
		assertNotNull(host.server.photo(304, 1));
		// assertSame on the byte array shows type 2 was not uploaded again; the resend only filled
		// in type 1.
		assertSame(second, host.server.photo(304, 2));
		assertEquals(8, host.server.order(304).status);
	}

	@Test
	public void reopeningThePhotoScreenReloadsTheOrdersPhotos() {
		DriverMainActivity main = host.startAs("1002", "13800000002", "王师傅", "202", "闽A54321", "2");
		openFromAllTasks(main, 304);
		host.waitFor(() -> host.top() instanceof TakePictureActivity);
		takePhotos(host.top(), 0, 1);
		// After two photos, back returns to the main screen.
		host.back();
		assertTrue(host.top() instanceof DriverMainActivity);

		openFromAllTasks(main, 304);
		host.waitFor(() -> host.top() instanceof TakePictureActivity);
		Activity photos = host.top();
		// Reopening reloads both earlier photos into slots 0 and 1; waitFor is needed because they
		// appear after the screen opens, while slot 2 stays empty with its hint shown.
		host.waitFor(() -> shows(photos, 1));
		assertTrue(shows(photos, 0));
		assertFalse(shows(photos, 2));
		assertTrue(photos.findViewById(R.id.left_bottom_info_layout).isShown());
	}

	@Test
	public void completionShowsPriceAsksPaymentTypeAndCompletes() {
		DriverMainActivity main = host.startAs("1002", "13800000002", "王师傅", "202", "闽A54321", "2");
		// Order 305 resumes directly at the completion screen.
		openFromAllTasks(main, 305);
		host.waitFor(() -> host.top() instanceof TaskCompleteActivity);
		Activity complete = host.top();
		// The price text is filled in after the screen opens, so the test waits for it before
		// comparing.
		host.waitFor(() -> text(complete, R.id.price_tv).length() > 0);
		assertEquals("260", text(complete, R.id.price_tv));
		assertEquals("吴女士", text(complete, R.id.user_name_tv));
		assertEquals("15500000005", text(complete, R.id.user_tel_tv));
		assertEquals("闽A11223", text(complete, R.id.car_num_tv));
		assertEquals("拖车救援", text(complete, R.id.task_type_tv));

		// Payment type 2 is set on the server before completing, and the confirm dialog names it
		// as cash payment.
		host.server.customerPay(305, 2);
		host.click(complete.findViewById(R.id.complete_task_btn));
		AlertDialog payment = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("付款方式：现金支付", shadowOf(payment).getMessage().toString());
		host.click(payment.getButton(AlertDialog.BUTTON_POSITIVE));
		host.waitFor(() -> "救援订单已完成".equals(ShadowToast.getTextOfLatestToast()));
		host.settle();
		// Confirming sends a type 110 message with the order id, and the server marks the order
		// status 4.
		assertEquals("305", host.lastSent("110").get("orderidkey"));
		assertEquals(4, host.server.order(305).status);
		assertTrue(host.top() instanceof DriverMainActivity);
	}

	@Test
	public void completingAnOrderAlreadyCompleteShowsItsToast() throws Exception {
		DriverMainActivity main = host.startAs("1002", "13800000002", "王师傅", "202", "闽A54321", "2");
		openFromAllTasks(main, 305);
		host.waitFor(() -> host.top() instanceof TaskCompleteActivity);
		Activity complete = host.top();
		// Another device completes order 305 first as the same driver, so the server already shows
		// status 4 when the app submits.
		host.otherDevice("110", 305, "1002");
		assertEquals(4, host.server.order(305).status);
		host.click(complete.findViewById(R.id.complete_task_btn));
		host.click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
		// The app shows the already-complete toast and still returns to the main screen.
		host.waitFor(() -> "该订单已完成，无需重复提交".equals(ShadowToast.getTextOfLatestToast()));
		host.settle();
		assertTrue(host.top() instanceof DriverMainActivity);
	}

	// ---- 帮助 ----

	/** 陈师傅登录, 从全部任务里继续服务中的拖车订单 302: 算路后进入导航 */
	private NaviEmulatorActivity navigateTo302() {
		DriverMainActivity main = host.startAs("1000", "13800000000", "陈师傅", "201", "闽A12345", "1");
		openFromAllTasks(main, 302);
		// settle after the wait lets the navigation screen finish its start-up work before callers
		// read it.
		host.waitFor(() -> host.top() instanceof NaviEmulatorActivity);
		host.settle();
		return (NaviEmulatorActivity) host.top();
	}

	/** 订单 302 确认到达, 等拍照界面打开 */
	private Activity photosOf302() {
		confirmArrival(navigateTo302());
		host.waitFor(() -> host.top() instanceof TakePictureActivity);
		return host.top();
	}

	/** 菜单 → 全部任务 → 点该订单 → 详情里的"继续任务" */
	private void openFromAllTasks(DriverMainActivity main, long orderId) {
		host.click(main.findViewById(R.id.top_left_menu_tv));
		host.click(main.findViewById(R.id.all_task_tv));
		ListView list = main.findViewById(R.id.listview);
		// Rows are matched by the order's begin address, because the list shows addresses rather
		// than ids.
		String place = host.server.order(orderId).beginAddr;
		host.waitFor(() -> list.getAdapter().getCount() > 0);
		// Every matching row is clicked, so with two matches the dialog of the last one is the one
		// used.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (AndroidHost.texts(row).contains(place)) {
				list.performItemClick(row, i, 0);
			}
		}
		// Waits for a showing dialog that has the continue button, so an earlier dialog without
		// that button does not end the wait.
		host.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.continue_task_btn) != null
				&& ShadowDialog.getLatestDialog().isShowing());
		host.click(ShadowDialog.getLatestDialog().findViewById(R.id.continue_task_btn));
	}

	private void confirmArrival(NaviEmulatorActivity navi) {
		// Arrival is confirmed with the positive button of the alert that the arrive button
		// raises.
		host.click(navi.findViewById(R.id.arrive_place_btn));
		host.click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
	}

	/** 点这些拍照位, 相机拍下一张; 拍到的照片显示在该位上 */
	private void takePhotos(Activity photos, int... slots) {
		for (int slot : slots) {
			// Each slot click must fire ACTION_IMAGE_CAPTURE, and the slot must show its photo as
			// soon as the click returns.
			host.click(photos.findViewById(SLOTS[slot]));
			assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, host.outside.get(host.outside.size() - 1).getAction());
			assertTrue(shows(photos, slot));
		}
	}

	/** 该拍照位显示着一张照片 (提示盖层已收起) */
	private static boolean shows(Activity photos, int slot) {
		// Both a non-null bitmap and a GONE overlay are needed; a drawable without a bitmap counts
		// as an empty slot.
		Drawable image = ((ImageView) photos.findViewById(IMAGES[slot])).getDrawable();
		return image instanceof BitmapDrawable && ((BitmapDrawable) image).getBitmap() != null
				&& photos.findViewById(TIPS[slot]).getVisibility() == View.GONE;
	}

	/**
	 * Reads a TextView's text as a string; the overload below does the same for an activity.
	 */
	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
