/*
 * Lets a driver pick a different car and submit it as the new binding. The choose button starts
 * DriverLoginChooseCarActivity2 for a result, and onActivityResult copies the picked car into
 * mCarInfo and shows its number. The update button sends mCarInfo's service type and car id on a
 * worker thread. callBack then applies the outcome on the main thread: on success it writes the
 * car into the application's DriverInfo, saves it, and tells the host activity through
 * DriverDataChangeListener. A car has to be picked before updating, because an empty car id makes
 * the update do nothing.
 */
package com.velsavo.android.jn.driver.fragment;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.velsavo.android.jn.driver.DriverApplication;
import com.velsavo.android.jn.driver.R;
import com.velsavo.android.jn.driver.activity.DriverLoginChooseCarActivity;
import com.velsavo.android.jn.driver.activity.DriverLoginChooseCarActivity2;
import com.velsavo.android.jn.driver.control.CommunicationHelper;
import com.velsavo.android.jn.driver.model.CarInfo;
import com.velsavo.android.jn.driver.model.DriverInfo;
import com.velsavo.android.jn.driver.tools.CustomToast;
import com.velsavo.android.jn.driver.util.StringUtils;
import com.velsavo.android.jn.driver.util.ThreadUtil;

public class ChangeCarFragment extends Fragment implements View.OnClickListener {

	private View mView;
	private TextView chooseCarResultTv;
	private Button chooseCarBtn;
	private Button updateBtn;
	private ProgressDialog mProgressDialog;

	public DriverDataChangeListener mCallback;
	private Handler mHandler = new Handler();
	/**
	 * Holds the car picked via request REQUSET. Before any pick it keeps the values it was built with
	 * (an empty car id), and never becomes null.
	 */
	private CarInfo mCarInfo = new CarInfo("", "");

	// 确保宿主activity已经实现这个接口
	@Override
	public void onAttach(Activity activity) {
		try {
			// The host activity has to implement DriverDataChangeListener; otherwise the cast
			// fails at attach time and a ClassCastException is thrown, so a wrong host fails at
			// once rather than on the first callback.
			mCallback = (DriverDataChangeListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnResolveTelsCompletedListener");
		}
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Registers for options-menu callbacks, but onCreateOptionsMenu adds no items of its own
		// beyond the superclass call.
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.e("fragment", "ChangeCarFragment onCreateView");
		// The layout is inflated only on the first call and reused after that, while findView and
		// initData run on every call, so listeners and the ProgressDialog are rebuilt against the
		// current activity.
		if (mView == null) {
			mView = inflater.inflate(R.layout.fragment_changecar, container,
					false);
		}
		findView(mView);
		initData();
		return mView;
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.e("fragment", "ChangeCarFragment onResume");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.e("fragment", "ChangeCarFragment onDestroy");
	}

	private void initData() {
		// Before findView has run the text view is null, so an early refreshData does nothing; the
		// text shown is the application's stored car number, not mCarInfo.
		if (chooseCarResultTv != null) {
			DriverApplication myApplication = (DriverApplication) getActivity().getApplication();
			DriverInfo driver = myApplication.getDriverInfo(getActivity());
			chooseCarResultTv.setText(driver.getCarNum());
		}
	}

	private void findView(View rootView) {
		chooseCarResultTv = (TextView) rootView
				.findViewById(R.id.choose_car_result_tv);
		chooseCarBtn = (Button) rootView.findViewById(R.id.choose_car_btn);
		updateBtn = (Button) rootView.findViewById(R.id.update_btn);
		chooseCarBtn.setOnClickListener(this);
		updateBtn.setOnClickListener(this);

		mProgressDialog = new ProgressDialog(getActivity());
		mProgressDialog.setMessage(getString(R.string.toast_loading));
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.choose_car_btn) {
			// 判断是哪个button发生后打开对应的页面
			Intent intent = new Intent(getActivity(),
					DriverLoginChooseCarActivity2.class);
			// The same REQUSET code is matched in onActivityResult, which is how the picked car is
			// recognised there.
			startActivityForResult(intent, DriverLoginChooseCarActivity.REQUSET);
		} else if (id == R.id.update_btn) {
			// 提交修改后的司机信息
			updateDriverCarInfo();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 根据上面发送过去的请求吗来区别
		switch (requestCode) {
		case DriverLoginChooseCarActivity.REQUSET:
			if (data != null) {
				CarInfo carInfo = (CarInfo) data
						.getSerializableExtra("carinfo");
				if (carInfo != null) {
					// The fields are copied into the existing mCarInfo instead of replacing the
					// object, so the worker runnable and callBack read the same instance.
					mCarInfo.setCarId(carInfo.getCarId());
					mCarInfo.setCarnum(carInfo.getCarnum());
					mCarInfo.setServiceType(carInfo.getServiceType());
					chooseCarResultTv.setText(carInfo.getCarnum());
				}
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Can be called from any thread: the work is posted to mHandler, which was created with the
	 * fragment, so the dialog, views and toasts are touched on that handler's thread; the
	 * application is fetched before posting.
	 */
	public void callBack(final boolean result){
		final DriverApplication myApplication = (DriverApplication) getActivity().getApplication();
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				if(mProgressDialog!=null){
					mProgressDialog.dismiss();
				}
				if(result){
					Log.e("lianjialin", "result"+result);
					// Success order: update the in-memory driver, persist it with
					// updateDriverInfo2Sp, then call updateData so the host rereads the saved
					// values.
					myApplication.getDriverInfo(getActivity()).setCarId(mCarInfo.getCarId());
					myApplication.getDriverInfo(getActivity()).setCarNum(mCarInfo.getCarnum());
					myApplication.getDriverInfo(getActivity()).setServiceType(mCarInfo.getServiceType());
					myApplication.updateDriverInfo2Sp();
					if(mCallback!=null){
						mCallback.updateData();
					}
					CustomToast.showToast(getActivity(), R.string.toast_change_car_info_success);
				}else{
					CustomToast.showToast(getActivity(), R.string.toast_change_car_info_failed);
				}
			}
		});
	}

	private void updateDriverCarInfo() {
	// With no car picked, the id is still empty, so no dialog is shown and no request is sent.
	if(!StringUtils.isEmpty(mCarInfo.getCarId())){
		if(null!=mProgressDialog){
			mProgressDialog.show();
		}
		// The server call runs off the UI thread. The progress dialog is not dismissed here; it
		// stays up until callBack is invoked. The application is taken here, while attached.
		final Application application = getActivity().getApplication();
		ThreadUtil.executeMore(new Runnable() {
			
			@Override
			public void run() {
				CommunicationHelper.updateServiceType(application,mCarInfo.getServiceType(),mCarInfo.getCarId());
			}
		});
	}
	}

	/**
	 * Implemented by the host activity; updateData is called only after a successful car change
	 * has been saved.
	 */
	public static interface DriverDataChangeListener {
		public void updateData();
	}
	/**
	 * Rereads the car number from the application's DriverInfo into the result text view.
	 */
	public void refreshData(){
		initData();
	}
}
