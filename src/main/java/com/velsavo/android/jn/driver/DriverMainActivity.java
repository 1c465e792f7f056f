/*
 * Runs the driver's main screen: a left sliding menu switches among five content fragments, and
 * the activity routes push-server traffic and location fixes to them. Push results arrive as
 * Intent extras through onCreate and onNewIntent. getMIntent hands them to onMessageReceived,
 * onReplyReceived or onConnectionClosed, which call into NewTaskFragment, AllTaskFragment,
 * ChangeCarFragment and the global application's per-order tracking. mContent holds the visible
 * fragment, and switchContent keeps it in step with hide/show transactions. Location fixes update
 * the stored DriverInfo and are uploaded; mExit tears down speech, location and push before
 * finishing. The static setAccount builds and sends the push bind request for a driver.
 */
package com.velsavo.android.jn.driver;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.amap.api.navi.AMapNavi;
import com.velsavo.android.jn.driver.common.view.TipTextView;
import com.velsavo.android.jn.driver.control.CommunicationHelper;
import com.velsavo.android.jn.driver.control.TTSController;
import com.velsavo.android.jn.driver.fragment.AboutWyjyFragment;
import com.velsavo.android.jn.driver.fragment.AllTaskFragment;
import com.velsavo.android.jn.driver.fragment.ChangeCarFragment;
import com.velsavo.android.jn.driver.fragment.MenuLeftFragment;
import com.velsavo.android.jn.driver.fragment.NewTaskFragment;
import com.velsavo.android.jn.driver.fragment.PersonInfoFragment;
import com.velsavo.android.jn.driver.help.CommonHelp;
import com.velsavo.android.jn.driver.location.LocationTask;
import com.velsavo.android.jn.driver.location.OnLocationGetListener;
import com.velsavo.android.jn.driver.location.PositionEntity;
import com.velsavo.android.jn.driver.message.client.CIMDataConfig;
import com.velsavo.android.jn.driver.message.client.CIMPushManager;
import com.velsavo.android.jn.driver.model.DriverInfo;
import com.velsavo.android.jn.driver.model.TaskBean;
import com.velsavo.android.jn.driver.tools.CustomToast;
import com.velsavo.android.jn.driver.tools.DriverJsonTools;
import com.velsavo.android.jn.driver.util.DialogUtil;
import com.velsavo.android.jn.driver.util.ThreadUtil;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.wyjy.nio.bean.Gps;
import com.wyjy.nio.bean.TaskModel;
import com.wyjy.nio.constant.PositionUtil;
import com.wyjy.nio.constant.WyjyConstant;
import com.x2s.nio.common.ParseUtil;
import com.x2s.nio.constant.CIMConstant;
import com.x2s.nio.mutual.Message;
import com.x2s.nio.mutual.ReplyBody;
import com.x2s.nio.mutual.SentBody;

import java.util.UUID;

public class DriverMainActivity extends SlidingFragmentActivity implements
		MenuLeftFragment.SLMenuListOnItemClickListener, ChangeCarFragment.DriverDataChangeListener,
		View.OnClickListener, OnLocationGetListener {

	/**
	 * Created in initSlideMenu. Used to refresh the menu after driver data changes and to mirror
	 * the new-task badge.
	 */
	private MenuLeftFragment mMenuLeftFragment;
	/**
	 * The fragment currently shown in R.id.content. switchContent hides it before showing another,
	 * so it must always point at an added fragment.
	 */
	private Fragment mContent;
	private long exitTime = 0;

	private TipTextView top_left_menu_tv;
	private LocationTask mLocationTask;

	/**
	 * Each content fragment is created lazily, on first selection or by showUserCancelDialog. It
	 * is then kept and only hidden or shown, so its state survives menu switching.
	 */
	private NewTaskFragment mNewTaskFragment;
	private AllTaskFragment mAllTaskFragment;
	private ChangeCarFragment mChangeCarFragment;
	private PersonInfoFragment mPersonInfoFragment;
	private AboutWyjyFragment mAboutWyjyFragment;

	/**
	 * Tags let onCreate find existing fragments through findFragmentByTag after recreation. They
	 * must match the tags passed to replace and add.
	 */
	private final String mNewTaskFragmentTag = "NewTaskFragment";
	private final String mAllTaskFragmentTag = "AllTaskFragment";
	private final String mChangeCarFragmentTag = "ChangeCarFragment";
	private final String mPersonInfoFragmentTag = "PersonInfoFragment";
	private final String mAboutWyjyFragmentTag = "AboutWyjyFragment";

	/**
	 * Built during activity construction on the main thread, so work posted here from the
	 * background offline-unbind task runs on the UI thread.
	 */
	private Handler mHandler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		FragmentManager fm = getSupportFragmentManager();
		// A non-null bundle means the activity is being recreated, so existing fragments are
		// looked up by tag instead of being built again.
		if (savedInstanceState != null) {
			mNewTaskFragment = (NewTaskFragment) fm.findFragmentByTag(mNewTaskFragmentTag);
			mAllTaskFragment = (AllTaskFragment) fm.findFragmentByTag(mAllTaskFragmentTag);
			mChangeCarFragment = (ChangeCarFragment) fm.findFragmentByTag(mChangeCarFragmentTag);
			mPersonInfoFragment = (PersonInfoFragment) fm.findFragmentByTag(mPersonInfoFragmentTag);
			mAboutWyjyFragment = (AboutWyjyFragment) fm.findFragmentByTag(mAboutWyjyFragmentTag);
			fm.beginTransaction().show(mNewTaskFragment).hide(mAllTaskFragment)
					.hide(mChangeCarFragment).hide(mPersonInfoFragment)
					.hide(mAboutWyjyFragment);
		}
		super.onCreate(savedInstanceState);
		// requestWindowFeature must come before setContentView, or Android throws an exception.
		// The title text is drawn by setTitle into the layout's own TextView instead.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_driver_main);
		top_left_menu_tv = (TipTextView) findViewById(R.id.top_left_menu_tv);
		top_left_menu_tv.setOnClickListener(this);
		// Starts the push client with a fixed host and port. This runs before any message handling
		// in getMIntent below.
		CIMPushManager.init(this, "push.example", 23456);

		initSlideMenu();
		// Reuses the fragment found by tag when recreating. Otherwise NewTaskFragment is always
		// the first screen.
		if (mNewTaskFragment == null) {
			mNewTaskFragment = new NewTaskFragment();
		}
		mContent = mNewTaskFragment;
		// The first fragment goes in with replace. Later ones in switchContent use add, so they
		// stack in the same container and are toggled by hide/show.
		fm.beginTransaction().replace(R.id.content, mContent, mNewTaskFragmentTag).commit();
		// Must follow setContentView because the override of setTitle looks up R.id.top_title_tv.
		setTitle(getString(R.string.left_menu_newtask));
		Log.e("DriverMain", "driver main activity onCreate");
		// 初始化播放声音的服务
		TTSController.getInstance(DriverMainActivity.this).startSpeaking();
		CommonHelp.versionDetect(DriverMainActivity.this, mHandler);
		initMapAndNavi();
		// The location task is a shared singleton bound to the application context. This activity
		// registers itself as the one listener that receives fixes.
		mLocationTask = LocationTask.getInstance(getApplicationContext());
		mLocationTask.setOnLocationGetListener(DriverMainActivity.this);
		// Handles a push payload that may have launched the activity. Later payloads come through
		// onNewIntent.
		getMIntent(getIntent());
	}

	private void initMapAndNavi() {
		TTSController ttsManager = TTSController.getInstance(this);
		ttsManager.init();

		// The speech controller also acts as the navigation listener, so navigation events are
		// spoken through it.
		AMapNavi.getInstance(this).setAMapNaviListener(ttsManager);

		// Makes the hardware volume keys control the music stream that the chime and speech use
		// while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		getMIntent(intent);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Location starts on every resume. It is only stopped by mExit, through
		// mLocationTask.onDestroy.
		mLocationTask.startLocate();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	private void initSlideMenu() {
		mMenuLeftFragment = new MenuLeftFragment();

		// set the Behind View
		setBehindContentView(R.layout.layout_left_menu_frame);
		// The menu fragment sits in the behind view, separate from R.id.content, so switchContent
		// never hides it.
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.id_left_menu_frame, mMenuLeftFragment).commit();

		// customize the SlidingMenu
		SlidingMenu menu = getSlidingMenu();
		menu.setMode(SlidingMenu.LEFT);
		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
		menu.setShadowWidthRes(R.dimen.shadow_width);
		menu.setShadowDrawable(R.drawable.shadow);
		menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		menu.setFadeDegree(0.35f);
	}

	/**
	 * 左侧Menu滑出
	 */
	public void showLeftMenu() {
		getSlidingMenu().showMenu();
	}

	/**
	 * 右侧Menu滑出
	 * 
	 * @param v
	 */
	public void showRightMenu(View v) {
		getSlidingMenu().showSecondaryMenu();
	}

	/**
	 * 点击菜单调用此方法
	 */
	@Override
	public void selectItem(int position, String title) {
		// 0:新任务 1:全部任务 2:换车辆 3:我的信息 4:关于
		Fragment newContent = null;
		String newTag = "";
		switch (position) {
		case 0:
			if (mNewTaskFragment == null) {
				mNewTaskFragment = new NewTaskFragment();
			}
			newContent = mNewTaskFragment;
			newTag = mNewTaskFragmentTag;
			break;
		case 1:
			if (mAllTaskFragment == null) {
				mAllTaskFragment = new AllTaskFragment();
			}
			newContent = mAllTaskFragment;
			newTag = mAllTaskFragmentTag;
			break;
		case 2:
			if (mChangeCarFragment == null) {
				mChangeCarFragment = new ChangeCarFragment();
			}
			newContent = mChangeCarFragment;
			newTag = mChangeCarFragmentTag;
			break;
		case 3:
			if (mPersonInfoFragment == null) {
				mPersonInfoFragment = new PersonInfoFragment();
			}
			newContent = mPersonInfoFragment;
			newTag = mPersonInfoFragmentTag;
			break;
		case 4:
			if (mAboutWyjyFragment == null) {
				mAboutWyjyFragment = new AboutWyjyFragment();
			}
			newContent = mAboutWyjyFragment;
			newTag = mAboutWyjyFragmentTag;
			break;
		default:
			break;
		}
		if (newContent != null) {
			switchContent(newContent, newTag, title);
			// Only the all-tasks and change-car screens reload their data each time they are
			// selected. The other screens keep what they last showed.
			if (newContent instanceof AllTaskFragment) {
				AllTaskFragment fg = (AllTaskFragment) newContent;
				fg.refreshData();
			} else if (newContent instanceof ChangeCarFragment) {
				ChangeCarFragment fg = (ChangeCarFragment) newContent;
				fg.refreshData();
			}
		}
	}

	/**
	 * 切换不同的fragment
	 * 
	 * @param fragment
	 * @param title
	 */
	public void switchContent(Fragment fragment,String tag ,String title) {
		// Selecting the visible fragment skips the transaction. The title is still set and the
		// menu still closes.
		if (mContent != fragment) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			// A fragment not yet in the manager is added with its tag; one already added is only
			// shown. Adding it twice would throw an exception.
			if (!fragment.isAdded()) {
				ft.hide(mContent).add(R.id.content, fragment,tag).commit();
			} else {
				ft.hide(mContent).show(fragment).commit();
			}
			mContent = fragment;
		}
		setTitle(title);
		// Closes the sliding menu so the newly chosen content is visible.
		getSlidingMenu().showContent();
	}

	/** 设置标题 */
	@Override
	public void setTitle(CharSequence title) {
		super.setTitle(title);
		// The window title bar is removed in onCreate, so the title is also written into the
		// layout's TextView. This assumes setContentView has already run.
		TextView titleTv = (TextView) findViewById(R.id.top_title_tv);
		titleTv.setText(title);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isExit = false;
		// Back is intercepted only while the menu is closed: it opens the quit dialog and consumes
		// the event. With the menu open, or for other keys, the event goes to the superclass.
		if (!getSlidingMenu().isMenuShowing()) {
			if (keyCode == KeyEvent.KEYCODE_BACK
					&& event.getAction() == KeyEvent.ACTION_DOWN) {
				isExit = true;
				showQuitConfirmDialog();
			}
		}
		return isExit ? true : super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.e("DriverMain", "driver main activity ondestroy");
	}

	@Override
	public void quit() {
		mExit();
	}

	@Override
	public void updateData() {
		if (mMenuLeftFragment != null) {
			mMenuLeftFragment.updateView();
		}
	}

	/** 获取消息，修改实际业务 */
	public void getMIntent(Intent intent) {
		// Extras are checked in a fixed order: a "message" extra wins over a "replybody" extra,
		// which wins over a "command" string. Only the command value "700" is acted on, by calling
		// onConnectionClosed.
		if (null != intent) {
			Message message = (Message) intent.getSerializableExtra("message");
			if (null != message) {
				onMessageReceived(message);
			} else {
				ReplyBody replybody = (ReplyBody) intent.getSerializableExtra("replybody");
				if (null != replybody) {
					onReplyReceived(replybody);
				} else {
					String errorcommand = intent.getStringExtra("command");
					if (null != errorcommand && !errorcommand.equals("")) {
						if (errorcommand.equals("700")) {
							onConnectionClosed();
						}
					}
				}
			}
		}
	}

	public void onReplyReceived(ReplyBody replyBody) {
		Log.e("DriverMain", "main onReplyReceived");
		// Replies are split first by request key and then by the "sendkey" value the request
		// carried. Within each branch the reply code picks the toast and the follow-up.
		if (CIMConstant.RequestKey.CLIENT_BIND.equals(replyBody.getKey())) {
			if (CIMConstant.ReturnCode.CODE_200.equals(replyBody.getCode())) {
				Log.e("DriverMain", "main onReplyReceived 200");
			} else if (replyBody.getCode().equals(CIMConstant.ReturnCode.CODE_500)) {
			}
		} else if (WyjyConstant.RequestKey.TASK_ORDER_KEY.equals(replyBody.getKey())) {
			if("103".equals(replyBody.get("sendkey"))){
				//暂停
				if (replyBody.getCode().equals(CIMConstant.ReturnCode.CODE_200)) {
					if(mNewTaskFragment != null){
						mNewTaskFragment.pauseTask();
					}
					CustomToast.showToast(DriverMainActivity.this, R.string.stop_order_success);
				} else if (replyBody.getCode().equals(CIMConstant.ReturnCode.CODE_500)) {
					CustomToast.showToast(DriverMainActivity.this, R.string.stop_order_failed);
				}
				 
			}else if("102".equals(replyBody.get("sendkey"))){
				//继续
				if (CIMConstant.ReturnCode.CODE_200.equals(replyBody.getCode())) {
					if(mNewTaskFragment != null){
						mNewTaskFragment.continueTask();
					}
					CustomToast.showToast(DriverMainActivity.this, R.string.continue_order_success);
				} else if (CIMConstant.ReturnCode.CODE_500.equals(replyBody.getCode())) {
					CustomToast.showToast(DriverMainActivity.this, R.string.continue_order_failed);
				}
				 
			}else if ("104".equals(replyBody.get("sendkey"))) {
				// 接收任务
				if (CIMConstant.ReturnCode.CODE_200.equals(replyBody.getCode()) && mNewTaskFragment.calculateDriverRoute()) {
					CustomToast.showToast(DriverMainActivity.this,R.string.receive_order_success);
					String orderId = replyBody.get("orderidkey");
					if(mNewTaskFragment != null){
						mNewTaskFragment.removeTask(orderId);
					}
				} else if(CIMConstant.ReturnCode.CODE_206.equals(replyBody.getCode())){
					CustomToast.showToast(DriverMainActivity.this,R.string.have_two_order_doing);
				} else if (CIMConstant.ReturnCode.CODE_201.equals(replyBody.getCode())) {
					CustomToast.showToast(DriverMainActivity.this,R.string.please_doclick_again);
				} else if (CIMConstant.ReturnCode.CODE_203.equals(replyBody.getCode())) {
					// CODE_203 means the order went to another driver, so it is removed from this
					// driver's new-task list as well.
					CustomToast.showToast(DriverMainActivity.this,R.string.order_received_by_other_drivers);
					if (mNewTaskFragment != null) {
						String orderId = replyBody.get("orderidkey");
						mNewTaskFragment.removeTask(orderId);
					}
				} else {
					CustomToast.showToast(DriverMainActivity.this,R.string.receive_order_failed);
				}
				// The new-task dialog is closed after every outcome of the accept reply.
				mNewTaskFragment.closeDialog();
			} else if ("105".equals(replyBody.get("sendkey"))) {
				// 取消任务
				if (CIMConstant.ReturnCode.CODE_200.equals(replyBody.getCode())) {
					CustomToast.showToast(DriverMainActivity.this,R.string.order_driver_cancel_success);
				} else {
					CustomToast.showToast(DriverMainActivity.this,R.string.order_driver_cancel_failed);
				}
				// The order is released from the application's tracking after a cancel reply,
				// whether or not it succeeded.
				String orderId = replyBody.get("orderidkey");
				GlobalApplication.getInstance().exit(orderId);
			} else if ("109".equals(replyBody.get("sendkey"))) {
				// 换车辆
				boolean isSuccess = CIMConstant.ReturnCode.CODE_200.equals(replyBody.getCode());
				// Reports only success or failure; ChangeCarFragment decides what to show.
				mChangeCarFragment.callBack(isSuccess);
			} else if ("110".equals(replyBody.get("sendkey"))) {
				//完成
				if (CIMConstant.ReturnCode.CODE_200.equals(replyBody.getCode())) {
					CustomToast.showToast(DriverMainActivity.this, R.string.complete_rescue_orders_success);
					String orderId = replyBody.get("orderidkey");
					// Both CODE_200 and CODE_203 show a completion toast and release the order.
					// Any other code only shows the failure toast and keeps the order.
					GlobalApplication.getInstance().exit(orderId);
				}else if(CIMConstant.ReturnCode.CODE_203.equals(replyBody.getCode())){
					CustomToast.showToast(DriverMainActivity.this, R.string.complete_rescue_orders_resuccess);
					String orderId = replyBody.get("orderidkey");
					GlobalApplication.getInstance().exit(orderId);
				} else {
					CustomToast.showToast(DriverMainActivity.this, R.string.complete_rescue_orders_failed);
				}
			}
		}
	}

	public void onMessageReceived(Message message) {
		Log.e("DriverMain", "main onMessageReceived" + message);
		// Push messages are dispatched on their type string. Any type beginning with "9" takes the
		// forced-offline path.
		if ("101".equals(message.getType())) {
			// Parses the payload into a TaskBean. Nothing plays or is added if the conversion
			// returns null or the new-task screen does not exist.
			TaskModel tm = ParseUtil.getMessage(message);
			TaskBean tb = DriverJsonTools.taskModel2TaskBean(tm);
			if (tb != null && mNewTaskFragment != null) {
				// A new player is created for each incoming task and released when it has played.
				// The chime plays, then the spoken prompt.
				MediaPlayer mp = MediaPlayer.create(this, R.raw.classic);
				mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer player) {
						player.release();
					}
				});
				mp.start();
				TTSController.getInstance(this).playText("您有新任务了");
				mNewTaskFragment.addTask(tb);
			}
		} else if ("106".equals(message.getType())) {
			// ParseUtil.getOrderId returns -1 when no order id is available. In that case every
			// tracked order is released; otherwise only that order is, e.g. 57 becomes exit("57").
			int orderId = ParseUtil.getOrderId(message);
			if (orderId == -1) {
				GlobalApplication.getInstance().exitAll();
			} else {
				GlobalApplication.getInstance().exit(orderId + "");
			}
			showUserCancelDialog();// 告知用戶本任務已取消
			// 任務取消，重新刷新
			if (mAllTaskFragment != null) {
				mAllTaskFragment.refreshData();
			}
		} else if (message.getType().startsWith("9")) {
			// Set before the unbind starts, so a connection-closed notice that follows the forced
			// logout does not show a second dialog.
			isNetPrompt = true;
			// 后台强制下线
			ThreadUtil.executeMore(new Runnable() {
				@Override
				public void run() {
					final DriverApplication myApplication = (DriverApplication) getApplication();
					final DriverInfo driver = myApplication.getDriverInfo(DriverMainActivity.this);
					final boolean result = DriverJsonTools.unbind(driver.getDriverId());
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							if (result) {
								// A successful unbind clears the car id and number on the stored
								// driver record.
								driver.setCarId("");
								driver.setCarNum("");
								myApplication.setDriverInfo(driver);
							} else {
								CustomToast.showToast(DriverMainActivity.this,R.string.toast_remove_binding_failed);
							}
							// The offline notice shows on this screen first, whether or not the unbind
							// succeeded; its button runs mExit, which tears down push and location
							// and finishes the activity.
							DialogUtil.dialogCreate(DriverMainActivity.this,
								getResources().getString(R.string.offline_notice),
								getResources().getString(R.string.forced_offline), 
								new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
											mExit();
										}
								}).setCancelable(false);
						}
					});
				}
			});
		} else if ("107".equals(message.getType())) {
			// 任務取消，重新刷新
			int orderId = ParseUtil.getOrderId(message);
			// -1 here means no usable order id, so nothing is removed. The all-tasks list still
			// refreshes.
			if (mNewTaskFragment != null && orderId != -1) {
				mNewTaskFragment.removeTask(String.valueOf(orderId));
			}
			if (mAllTaskFragment != null) {
				mAllTaskFragment.refreshData();
			}

		}

	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * Written by the forced-offline path and read by onConnectionClosed. Once true, it is never
	 * reset in this class.
	 */
	private volatile boolean isNetPrompt;

	/**
	 * Unless a forced logout is already under way, asks the user what to do. Confirm exits and
	 * opens the login screen; cancel only dismisses the dialog and leaves the activity running.
	 */
	public void onConnectionClosed() {
		Log.e("DriverMain", "main onConnectionClosed");
		if (!isNetPrompt) {
			DialogUtil.showDialg(
				DriverMainActivity.this,
				getResources().getString(R.string.network_signal_not_good),
				getResources().getString(R.string.network_signal_not_good_and_reopen),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						mExit();
						CommonHelp.startLoginActivity(DriverMainActivity.this);
					}
				},
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		}

	}

	/**
	 * Sends the push bind request only when push has not been destroyed by hand and the driver id
	 * is not blank. It first clears the manual-stop flag and stores the id as the push account.
	 */
	public static void setAccount(Context context, DriverInfo driver) {
		boolean isManualDestory = CIMDataConfig.getBoolean(context, CIMDataConfig.KEY_CIM_DESTORYED);
		if (!isManualDestory
				&& (driver.getDriverId() != null && driver.getDriverId().trim().length() != 0)) {
			CIMDataConfig.putBoolean(context, CIMDataConfig.KEY_MANUAL_STOP, false);
			CIMDataConfig.putString(context, CIMDataConfig.KEY_ACCOUNT, driver.getDriverId());
			TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// 取出IMEI
			String deviceId = manager.getDeviceId();
			// The device id is the telephony device id with the package name appended. It is
			// hashed into a name-based UUID, and the hyphens are removed, so the 36-character form
			// becomes 32 hex characters.
			deviceId = deviceId + context.getPackageName();
			SentBody sent = new SentBody();
			sent.setKey(CIMConstant.RequestKey.CLIENT_BIND);
			sent.put("account", driver.getDriverId());
			sent.put("deviceId",UUID.nameUUIDFromBytes(deviceId.getBytes()).toString().replaceAll("-", ""));
			sent.put("channel", "android");
			sent.put("device", Build.MODEL);
			sent.put("id", driver.getDriverId());
			sent.put("driver_name", driver.getDriverName());
			sent.put("driver_mobile", driver.getTelNumStr());
			// The stored coordinates are converted with gcj02_To_Bd09 before sending, the same
			// conversion onLocationGet uses for uploads.
			Gps gps = PositionUtil.gcj02_To_Bd09(driver.getLat(), driver.getLng());
			sent.put("driver_lng", gps.getWgLon() + "");
			sent.put("driver_lat", gps.getWgLat() + "");
			sent.put("driver_service_type",String.valueOf(driver.getServiceType()));
			// This request always reports the driver as free ("1"), whatever the stored status.
			sent.put("driver_freeStatus", String.valueOf(1));
			sent.put("driver_status", String.valueOf(driver.getStatus()));
			sent.put("driver_car_id", driver.getCarId());
			Log.e("DriverMain", "sent = " + sent);
			CIMPushManager.sendRequest(context, sent);
		}
	}

	/**
	 * Tears down in order: speech, location, the push connection, then every order tracked by the
	 * global application. It then finishes this activity. Used by quit, the offline dialogs and
	 * the connection-closed dialog.
	 */
	public void mExit() {
		TTSController.getInstance(this).stopSpeaking();
		mLocationTask.onDestroy();
		CIMPushManager.destory(DriverMainActivity.this);
		GlobalApplication.getInstance().exitAll();
		finish();
	}

	/**
	 * 新任务中需要 启动导航界面
	 * */
	public void startNavActivity(TaskBean task) {
		// Hands the task to NewTaskFragment.calculateDriverRoute; nothing in this method starts an
		// activity. A null task or a missing fragment makes it a no-op.
		if (task != null) {
			if (mNewTaskFragment != null) {
				mNewTaskFragment.calculateDriverRoute(task);
			}
		}
	}

	private void showQuitConfirmDialog() {
		AlertDialog.Builder b = new AlertDialog.Builder(DriverMainActivity.this);
		b.setTitle(R.string.minimization);
		b.setMessage(R.string.exit_background_service);
		// Confirm calls CommonHelp.startLauncher instead of mExit, so push, location and speech
		// are not torn down here.
		b.setPositiveButton(R.string.concel_task_determine, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				CommonHelp.startLauncher(DriverMainActivity.this);
			}
		});
		b.setNegativeButton(R.string.concel_task_concel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		final Dialog noticeDialog = b.create();
		noticeDialog.show();
	}

	private void showUserCancelDialog() {
		AlertDialog.Builder b = new AlertDialog.Builder(DriverMainActivity.this);
		b.setTitle(R.string.concel_task_one);
		b.setMessage(R.string.concel_task_one_and_jump_all_task);
		// The dialog offers only a confirm button. It switches to the all-tasks screen, creating
		// that fragment first if it was never opened.
		b.setPositiveButton(R.string.concel_task_determine, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (mAllTaskFragment == null) {
					mAllTaskFragment = new AllTaskFragment();
				}
				switchContent(mAllTaskFragment, mAllTaskFragmentTag,getString(R.string.left_menu_alltask));
			}
		});
		final Dialog noticeDialog = b.create();
		noticeDialog.show();
	}

	/**
	 * 监听事件管理
	 */

	@Override
	public void onClick(View v) {
		if (v == top_left_menu_tv) {
			showLeftMenu();
		}
	}

	/**
	 * 更新左上角menu提示
	 */
	public void updateTopLeftMenuTip(boolean isShow) {
		// Keeps the toolbar badge and the menu's new-task badge in step. mMenuLeftFragment must
		// exist, which initSlideMenu guarantees after onCreate.
		top_left_menu_tv.setIsShowTip(isShow);
		mMenuLeftFragment.updateNewTaskTip(isShow);
	}

	@Override
	public void onLocationGet(PositionEntity entity) {
		DriverApplication myApplication = (DriverApplication) getApplication();
		// The raw fix is stored on the driver record first. The converted coordinates are sent,
		// passing latitude before longitude.
		DriverInfo driver = myApplication.getDriverInfo(this);
		driver.setLat(entity.latitue);
		driver.setLng(entity.longitude);
		myApplication.setDriverInfo(driver);
		Gps gps = PositionUtil.gcj02_To_Bd09(entity.latitue,entity.longitude);
		CommunicationHelper.uploadDriverLatAndLng(getApplication(),String.valueOf(gps.getWgLat()), String.valueOf(gps.getWgLon()));
	}

	@Override
	public void onRegecodeGet(PositionEntity entity) {
		Log.e("Location", "onRegecodeGet," + entity.latitue + ","
				+ entity.longitude);
	}

}
