/*
 * Binds a car after login. It shows the car stored on the driver and lets the driver pick another
 * through DriverLoginChooseCarActivity2 with startActivityForResult. On login it asks the server
 * to bind the chosen car id to the driver. A failed bind shows a toast and keeps this screen open.
 */
package com.velsavo.android.jn.driver.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.velsavo.android.jn.driver.DriverApplication;
import com.velsavo.android.jn.driver.R;
import com.velsavo.android.jn.driver.help.CommonHelp;
import com.velsavo.android.jn.driver.model.CarInfo;
import com.velsavo.android.jn.driver.tools.CustomToast;
import com.velsavo.android.jn.driver.tools.DriverJsonTools;
import com.velsavo.android.jn.driver.util.ThreadUtil;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

@ContentView(R.layout.activity_driver_login_choose_car)
public class DriverLoginChooseCarActivity extends Activity {
	
	@ViewInject(R.id.choose_car_btn)
	private Button chooseCarBtn;
	@ViewInject(R.id.login_btn)
	private Button loginBtn;
	
	@ViewInject(R.id.choose_car_result_tv)
	private TextView chooseCarResultTv;
	
	/**
	 * Request code for the picker; the picker also returns this value as its result code.
	 */
	public final static int REQUSET = 1;
	
	private CarInfo mCarInfo ;
	
	private Handler mHandler = new Handler();
	
	private ProgressDialog mProgressDialog ;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);
		// Starts with an empty id and number; initCarInfo and onActivityResult then overwrite
		// them.
		mCarInfo = new CarInfo("","");
		
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage(getString(R.string.toast_loading));
		
		initCarInfo();
	}
	
	private void initCarInfo() {
		DriverApplication myApplication = (DriverApplication) getApplication();
		// getDriverInfo must return a driver here; DriverLoginActivity stores one before it opens
		// this screen.
		mCarInfo.setCarId(myApplication.getDriverInfo(this).getCarId());
		mCarInfo.setCarnum(myApplication.getDriverInfo(this).getCarNum());
		mCarInfo.setServiceType(myApplication.getDriverInfo(this).getServiceType());
		
		chooseCarResultTv.setText(mCarInfo.getCarnum());
	}

	@OnClick({R.id.login_btn,R.id.choose_car_btn})
	public void onClick(View view){
		switch (view.getId()) {
		case R.id.choose_car_btn:
			Intent intent = new Intent(this, DriverLoginChooseCarActivity2.class);
			startActivityForResult(intent, REQUSET);
			break;
		case R.id.login_btn:
			updateDriverCarInfo();
			break;
		}
	}
	
	private void updateDriverCarInfo() {
		if (mProgressDialog != null) {
			mProgressDialog.show();
		}
		if (mCarInfo != null) {
			ThreadUtil.executeMore(new Runnable() {
				
				@Override
				public void run() {
					final DriverApplication myApplication = (DriverApplication) getApplication();
					String driverId = myApplication.getDriverInfo(DriverLoginChooseCarActivity.this).getDriverId();
					final boolean result = DriverJsonTools.updateDriverCarInfo(driverId, mCarInfo.getCarId());
					mHandler.post(new Runnable() {
						
						@Override
						public void run() {
							if (mProgressDialog != null) {
								mProgressDialog.dismiss();
							}
							if (result) {
								// The car id, number and service type are copied into the driver
								// only after the server confirms. updateDriverInfo2Sp then
								// persists them, so a failed bind leaves the stored car unchanged.
								myApplication.getDriverInfo(DriverLoginChooseCarActivity.this).setCarId(mCarInfo.getCarId());
								myApplication.getDriverInfo(DriverLoginChooseCarActivity.this).setCarNum(mCarInfo.getCarnum());
								myApplication.getDriverInfo(DriverLoginChooseCarActivity.this).setServiceType(mCarInfo.getServiceType());
								myApplication.updateDriverInfo2Sp();
								CommonHelp.startMainActivity(DriverLoginChooseCarActivity.this);
								finish();
							}else {
								CustomToast.showToast(DriverLoginChooseCarActivity.this,R.string.toast_binding_failed_and_choose_again);
							}
						}
					});
				}
			});
			
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the request code and the data are checked, not the result code. Backing out of the
		// picker returns null data, which keeps the current choice.
		if (requestCode == REQUSET && data != null) {
			CarInfo tempCarInfo = (CarInfo) data.getSerializableExtra("carinfo");
			if (tempCarInfo != null) {
				mCarInfo.setCarId(tempCarInfo.getCarId());
				mCarInfo.setCarnum(tempCarInfo.getCarnum());
				mCarInfo.setServiceType(tempCarInfo.getServiceType());
				chooseCarResultTv.setText(mCarInfo.getCarnum());
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
	}
	
}
