/*
 * Builds the left navigation menu. Its header shows the logged-in driver's phone number and car
 * number from the application's DriverInfo. Each menu entry forwards a fixed position and a title
 * to the host activity through SLMenuListOnItemClickListener. The quit button first asks for
 * confirmation, then runs an unbind request on a worker thread and posts the result back through
 * mHandler. On success it clears the car binding, saves the driver and calls quit; on failure it
 * shows a toast.
 */
package com.velsavo.android.jn.driver.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.velsavo.android.jn.driver.DriverApplication;
import com.velsavo.android.jn.driver.R;
import com.velsavo.android.jn.driver.common.view.TipTextView;
import com.velsavo.android.jn.driver.control.DriverSPHelper;
import com.velsavo.android.jn.driver.model.DriverInfo;
import com.velsavo.android.jn.driver.tools.CustomToast;
import com.velsavo.android.jn.driver.tools.DriverJsonTools;
import com.velsavo.android.jn.driver.util.ThreadUtil;

public class MenuLeftFragment extends Fragment implements View.OnClickListener{
	
	private TipTextView mNewTaskTv;// 待办任务
	private TextView mAllTaskTv;// 已办任务
	private TextView mChangeCarTv;// 变更车牌
	private TextView mPersonalInfo_tv;// 个人信息
	private TextView mAbountWyjyTv;// 关于页面
	private TextView mUserTelphoneTv;
	private TextView mUserCarnumTv;
	private Button mQuitLoginBtn;//退出登录
	
	private View mView;
	private DriverInfo mDriver;
	private ProgressDialog mProgressDialog;
	private SLMenuListOnItemClickListener mCallback;
	private Handler mHandler = new Handler();

	// 确保宿主activity已经实现这个接口
	@Override
	public void onAttach(Activity activity) {
		try {
			// The host activity has to implement SLMenuListOnItemClickListener; otherwise
			// attaching throws a ClassCastException at once.
			mCallback = (SLMenuListOnItemClickListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnResolveTelsCompletedListener");
		}
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.e("fragment", "MenuLeftFragment onCreateView");
		// The view is inflated only once, but findView and initData rerun on every onCreateView,
		// so listeners and the ProgressDialog are tied to the current activity.
		if(mView == null){
			initView(inflater,container);
		}
		findView(mView);
		initData();
        return mView;
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.e("fragment", "MenuLeftFragment onResume");
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.e("fragment", "MenuLeftFragment onDestroy");
	}

	private void initData() {
		// 显示左侧菜单头部的信息
		DriverApplication driverApplication = (DriverApplication)getActivity().getApplication();
		// mDriver is cached here and is the same object that quitLogin later unbinds, clears and
		// saves; updateView refreshes it.
		mDriver = driverApplication.getDriverInfo(getActivity());
		mUserTelphoneTv.setText(mDriver.getTelNumStr());
		mUserCarnumTv.setText(mDriver.getCarNum());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	private void findView(View rootView) {
		// 主任务区域的控件
		mNewTaskTv = (TipTextView)rootView.findViewById(R.id.new_task_tv);
		mAllTaskTv = (TextView)rootView.findViewById(R.id.all_task_tv);
		// 司机信息区域的控件
		mChangeCarTv = (TextView)rootView.findViewById(R.id.change_car_tv);
		mPersonalInfo_tv = (TextView)rootView.findViewById(R.id.personal_info_tv);
		mAbountWyjyTv = (TextView)rootView.findViewById(R.id.about_wyjy_tv);
		// 左侧界面头部的信息区域
		mUserTelphoneTv = (TextView)rootView.findViewById(R.id.user_telphone_tv);
		mUserCarnumTv = (TextView)rootView.findViewById(R.id.user_car_num_tv);
		// 底部退出登录按钮
		mQuitLoginBtn = (Button)rootView.findViewById(R.id.quit_login_btn);
		
		mNewTaskTv.setOnClickListener(this);
		mAllTaskTv.setOnClickListener(this);
		mChangeCarTv.setOnClickListener(this);
		mPersonalInfo_tv.setOnClickListener(this);
		mAbountWyjyTv.setOnClickListener(this);
		mQuitLoginBtn.setOnClickListener(this);

		mProgressDialog = new ProgressDialog(getActivity());
		mProgressDialog.setMessage(getString(R.string.toast_loading));
	}
	
	private void initView(LayoutInflater inflater,ViewGroup container){
		mView = inflater.inflate(R.layout.fragment_left_menu, container,false);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// The host receives positions 0 to 4 in this order (new tasks, all tasks, change car,
		// personal info, about), each with its title from string resources, so the host's mapping
		// has to match these numbers.
		if(id == R.id.new_task_tv){
			if(null!=mCallback){
				mCallback.selectItem(0, getActivity().getString(R.string.left_menu_newtask));
			}
		}else if(id == R.id.all_task_tv){
			if(null!=mCallback){
				mCallback.selectItem(1, getActivity().getString(R.string.left_menu_alltask));
			}
		}else if(id == R.id.change_car_tv){
			if(null!=mCallback){
				mCallback.selectItem(2, getActivity().getString(R.string.left_menu_changecar));
			}
		}else if(id == R.id.personal_info_tv){
			if(null!=mCallback){
				mCallback.selectItem(3, getActivity().getString(R.string.left_menu_personinfo));
			}
		}else if(id == R.id.about_wyjy_tv){
			if(null!=mCallback){
				mCallback.selectItem(4, getActivity().getString(R.string.left_menu_about_wyjy));
			}
		}else if(id == R.id.quit_login_btn){
			// Quitting never starts directly; it goes through the confirmation dialog.
			showConfirmDialog();
		}
	}
	/**
	 * 显示确认对话框
	 */
	private void showConfirmDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.toast_exit_sign);
		builder.setMessage(R.string.toast_exit);
		// Only the positive button calls quitLogin, after dismissing the dialog; the negative
		// button just dismisses it.
		builder.setPositiveButton(R.string.concel_task_determine, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				quitLogin();
			}
		});
		
		builder.setNegativeButton(R.string.concel_task_concel, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		
		Dialog noticeDialog = builder.create();
		noticeDialog.show();
	}
	// 退出登录的功能
	public void quitLogin() {
		if(null != mProgressDialog){
			mProgressDialog.show();
		}
		// 结果回来时本界面可能已离开其 Activity
		final Activity activity = getActivity();
		ThreadUtil.executeMore(new Runnable() {
			
			@Override
			public void run() {
				// The unbind call runs on the worker thread with the driver id and returns true or
				// false.
				final boolean result = DriverJsonTools.unbind(mDriver.getDriverId());
				// The result is posted through mHandler so the dialog, the save and the host
				// callback run on the handler's thread rather than the worker.
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						if(null!=mProgressDialog){
							mProgressDialog.dismiss();
						}
						if(result){
							// Only the car id and car number are cleared before saving; if the
							// unbind fails, mDriver is left as it was, a toast is shown and the
							// host is not told.
							mDriver.setCarId("");
							mDriver.setCarNum("");
							DriverSPHelper.saveDriverInfo(activity, mDriver);
							if(null!=mCallback){
								mCallback.quit();
							}
						}else{
							CustomToast.showToast(activity, R.string.toast_remove_binding_failed);
						}
					}
				});
			}
		});
	}
	/**
	 * Rereads the driver from the application and refreshes the phone and car number in the
	 * header.
	 */
	public void updateView(){
		initData();
	}
	/**
	 * Needs onCreateView to have run first, since mNewTaskTv is assigned in findView.
	 */
	public void updateNewTaskTip(boolean hasNewTask){
		mNewTaskTv.setIsShowTip(hasNewTask);
	}

	/**
	 *对外提供的用于监听item点击事件的接口 
	 */
	public static interface SLMenuListOnItemClickListener {
		/**
		 * position is the fixed index sent from onClick, and title is the matching menu label.
		 */
		public void selectItem(int position, String title);
		/**
		 * Called only after a successful unbind has been saved.
		 */
		public void quit();
	}
}
