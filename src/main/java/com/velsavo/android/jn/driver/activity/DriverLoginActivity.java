/*
 * Login screen. A stored, valid driver is checked against the server's car record and goes
 * straight to the main screen when the car ids match. Otherwise the driver types a phone number,
 * requests a verification code and logs in. Each network call runs off the UI thread through
 * ThreadUtil.executeMore, and its result is posted back through mHandler before any view or dialog
 * is touched.
 */
package com.velsavo.android.jn.driver.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.velsavo.android.jn.driver.DriverApplication;
import com.velsavo.android.jn.driver.R;
import com.velsavo.android.jn.driver.help.CommonHelp;
import com.velsavo.android.jn.driver.model.ConfirmInfo;
import com.velsavo.android.jn.driver.model.DriverInfo;
import com.velsavo.android.jn.driver.tools.CustomToast;
import com.velsavo.android.jn.driver.tools.DriverJsonTools;
import com.velsavo.android.jn.driver.util.StringUtils;
import com.velsavo.android.jn.driver.util.ThreadUtil;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

@ContentView(R.layout.activity_driver_login)
public class DriverLoginActivity extends Activity {

	@ViewInject(R.id.login_btn)
	private Button loginBtn;

	@ViewInject(R.id.get_vc_btn)
	private Button getVcBtn;

	@ViewInject(R.id.tel_et)
	private EditText telEt;
	@ViewInject(R.id.vc_et)
	private EditText vcEt;
	/**
	 * Countdown for the verification code button.
	 */
	private TimeCount time;

	private ProgressDialog mProgressDialog ;

	/**
	 * Built during field initialisation on the UI thread, so Runnables posted from worker threads
	 * run on that thread and may update views.
	 */
	private Handler mHandler = new Handler();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);
		
		telEt.setFocusable(true);
		telEt.setFocusableInTouchMode(true);
		telEt.requestFocus();
		telEt.requestFocusFromTouch();
		
		DriverApplication myApplication = (DriverApplication) getApplication();
		DriverInfo driver = myApplication.getDriverInfo(this);
		// 60000 ms with 1000 ms ticks; onTick shows millisUntilFinished / 1000, so the label
		// counts down from about 60 to 1. 两支都要: 服务器不认已存的车时仍留在登录表单
		time = new TimeCount(60000, 1000);
		// A stored driver that is still valid skips the login form and re-checks its car binding
		// with the server. The dialog stays null in that branch, which the null checks on
		// mProgressDialog allow for.
		if (driver != null && driver.isValid()) {
			checkCarInfo(driver);
		}else {
        	mProgressDialog = new ProgressDialog(this);
    		mProgressDialog.setMessage(getString(R.string.toast_loading));
		}
		// The phone number is prefilled whenever a driver is stored, even an invalid one, so a
		// returning driver only needs a new code.
		if (driver != null) {
			telEt.setText(driver.getTelNumStr());
		}
	}
	
	private void checkCarInfo(final DriverInfo driver) {
		if (mProgressDialog != null) {
			mProgressDialog.show();
		}
		ThreadUtil.executeMore(new Runnable() {
			
			@Override
			public void run() {
				final ConfirmInfo confirmInfo = DriverJsonTools.getConfirmInfo(driver.getDriverId());
				mHandler.post(new Runnable() {
					
					public void run() {
						if (mProgressDialog != null) {
							mProgressDialog.dismiss();
						}
						if (confirmInfo != null) {
							// When the car ids match, the driver takes the server's status and
							// opens the main screen. On a mismatch nothing happens and the login
							// form stays open.
							if (driver.getCarId().equals(confirmInfo.getCarId())) {
								driver.setStatus(confirmInfo.getDriverStatus());
								CommonHelp.startMainActivity(getApplicationContext());
								finish();
							}
						}else {
							// A null confirmation blanks the stored car id and writes the driver
							// back through setDriverInfo, and the screen stays on the login form.
							driver.setCarId("");
							DriverApplication myApplication = (DriverApplication) getApplication();
							myApplication.setDriverInfo(driver);
						}
					}
				});
			}
		});
	}

	@OnClick({ R.id.login_btn, R.id.get_vc_btn, R.id.tel_et, R.id.vc_et,
			R.id.back_btn })
	public void onClick(View view) {

		switch (view.getId()) {
		case R.id.get_vc_btn:
			// The countdown starts before the request is sent, so the button stays locked for the
			// full period even if sending the code fails.
			time.start();
			getVc();
			break;
		case R.id.login_btn:
			loginVerification();
			break;
		case R.id.back_btn:
			finish();
			break;
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling stops later ticks from changing the button of a destroyed activity.
		time.cancel();
	}

	private void getVc() {
		ThreadUtil.executeMore(new Runnable() {
			
			@Override
			public void run() {
				// The phone text is read on the worker thread when the task runs, not captured
				// before the task is submitted.
				final boolean result = DriverJsonTools.isGetVcSuccess(telEt
						.getText().toString());
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						if (result) {
							CustomToast.showToast(DriverLoginActivity.this,R.string.toast_verification_code_send_user_phone);
						}else {
							CustomToast.showToast(DriverLoginActivity.this,R.string.toast_get_verification_code_failed);
						}
					}
				});
			}
		});
		
	}

	private void loginVerification() {
		if (mProgressDialog != null) {
			mProgressDialog.show();
		}
		ThreadUtil.executeMore(new Runnable() {
			
			@Override
			public void run() {
				
				String telphoneString = telEt.getText().toString();
				String vcCodeString = vcEt.getText().toString();
				final DriverInfo driver = DriverJsonTools.getLoginResult(telphoneString,vcCodeString);
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						if (mProgressDialog != null) {
							mProgressDialog.dismiss();
						}
						if (driver != null) {
							DriverApplication myApplication = (DriverApplication) getApplication();
							myApplication.setDriverInfo(driver);
							// A missing car id or a missing car number sends the driver to pick a
							// car. Only when both are present does the driver go straight to the
							// main screen.
							if(StringUtils.isEmpty(driver.getCarId()) || StringUtils.isEmpty(driver.getCarNum())){
								Intent intent = new Intent(DriverLoginActivity.this,DriverLoginChooseCarActivity.class);
								startActivity(intent);
								finish();
							}else {
								CommonHelp.startMainActivity(DriverLoginActivity.this);
								finish();
							}
						}else {
							CustomToast.showToast(DriverLoginActivity.this,R.string.toast_login_failed);
						}
					}
				});
			}
		});
		
		
	}

	/**
	 * Drives the verification-code button. Each tick disables the button and shows the seconds
	 * left, and onFinish restores the original label and makes it clickable again.
	 */
	class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
            //millisInFuture: ms, countDownInterval:每隔一段时间要执行的方法 ms 
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			getVcBtn.setText(getString(R.string.login_obtain_info));
			getVcBtn.setClickable(true);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			getVcBtn.setClickable(false);
			// Integer division truncates, so 59400 ms left shows as 59.
			getVcBtn.setText(millisUntilFinished / 1000
					+ getString(R.string.verification_code_seconds));
		}
	}

}
