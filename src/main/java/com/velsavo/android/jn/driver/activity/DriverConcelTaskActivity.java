/*
 * Screen where the driver picks one of three cancel reasons and confirms it for the order carried
 * in the launching intent. It registers itself with GlobalApplication under that order id, so it
 * can be finished together with the order's other screens. The back key unregisters it, and
 * confirm sends the order id and reason code through CommunicationHelper.
 */
package com.velsavo.android.jn.driver.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;

import com.velsavo.android.jn.driver.GlobalApplication;
import com.velsavo.android.jn.driver.R;
import com.velsavo.android.jn.driver.control.CommunicationHelper;
import com.velsavo.android.jn.driver.model.TaskBean;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

@ContentView(R.layout.activity_driver_concel_task)
public class DriverConcelTaskActivity extends Activity{

	@ViewInject(R.id.rd01)
	private RadioButton  mRadioButtonOne;
	@ViewInject(R.id.rd02)
	private RadioButton  mRadioButtonTwo;
	@ViewInject(R.id.rd03)
	private RadioButton  mRadioButtonThree;
	@ViewInject(R.id.confirm_btn)
	private Button mConfirmButton;
	@ViewInject(R.id.come_back_btn)
	private Button mComeBackButton;
	
	private TaskBean mTaskBean;
	
	/**
	 * Reason code sent on confirm. It starts as "1", which matches rd01, and each radio click
	 * overwrites it with "1", "3" or "4".
	 */
	String valueString = "1";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ViewUtils.inject(this);
		
		Intent intent = getIntent();
		if(intent != null){
			mTaskBean = (TaskBean) intent.getSerializableExtra("taskbean");
			// The screen is registered only when the extra holds a task; without one it is never
			// in the list that exit clears.
			if(mTaskBean != null){
				GlobalApplication.getInstance().addActivity(this, mTaskBean.getOrderId());
			}
		}
	}
	
	@OnClick({R.id.rd01,R.id.rd02,R.id.rd03,R.id.confirm_btn,R.id.come_back_btn})
	public void onClick(View view){
		switch (view.getId()) {
		case R.id.rd01:
			valueString = "1";
			break;
		case R.id.rd02:
			valueString = "3";
			break;
		case R.id.rd03:
			valueString = "4";
			break;
		case R.id.confirm_btn:
			confirmButton();
			break;
		case R.id.come_back_btn:
			// The come-back button finishes without calling deleteActivity, so GlobalApplication
			// keeps this activity listed until an exit clears the list.
			finish();
			break;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
			GlobalApplication.getInstance().deleteActivity(this);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private void confirmButton() {
		CommunicationHelper.deriverCancelTask(getApplication(), mTaskBean.getOrderId(),valueString);
	}
}
