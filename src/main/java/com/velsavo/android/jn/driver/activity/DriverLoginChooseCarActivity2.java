/*
 * Car picker. It loads cars from DriverJsonTools.getAllUnBindCarList, first with an empty key when
 * it opens, then with the typed text on each search. Each load shows the dialog, runs the request
 * on a ThreadUtil worker and posts the result back through mHandler to refill the adapter. The
 * tapped car is returned to the caller.
 */
package com.velsavo.android.jn.driver.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.velsavo.android.jn.driver.R;
import com.velsavo.android.jn.driver.model.CarInfo;
import com.velsavo.android.jn.driver.tools.DriverJsonTools;
import com.velsavo.android.jn.driver.util.ThreadUtil;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.List;

@ContentView(R.layout.activity_driver_login_choose_car2)
public class DriverLoginChooseCarActivity2 extends Activity implements AdapterView.OnItemClickListener {
	
	
	@ViewInject(R.id.search_btn)
	private Button searchBtn;
	@ViewInject(R.id.input_et)
	private EditText inputEt;
	@ViewInject(R.id.listView)
	private ListView listView;
	
	private ArrayAdapter<CarInfo> adapter;
	
	private Handler mHandler = new Handler();
	private ProgressDialog mProgressDialog ;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ViewUtils.inject(this);
		
		// simple_list_item_1 shows each CarInfo through its toString.
		adapter = new ArrayAdapter<CarInfo>(this, android.R.layout.simple_list_item_1);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage(getString(R.string.toast_loading));
		
		initData();
	}
	
	private void initData(){
		if (mProgressDialog != null) {
			mProgressDialog.show();
		}
		ThreadUtil.executeMore(new Runnable() {
			
			@Override
			public void run() {
				final List<CarInfo> result = DriverJsonTools.getAllUnBindCarList(getApplication(),"");
				// The dialog goes away whatever the result; only a non-empty list is shown.
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						if (mProgressDialog != null) {
							mProgressDialog.dismiss();
						}
						if (result != null && result.size() > 0) {
							adapter.clear();
							adapter.addAll(result);
							adapter.notifyDataSetChanged();
						}
					}
				});
			}
		});
		
	}
	
	
	@OnClick({R.id.search_btn})
	public void onClick(View view){
		switch (view.getId()) {
		case R.id.search_btn:
			searchCarNum();
			break;
		}
	}
	
	private void searchCarNum() {
		// The key is read on the UI thread before the worker starts.
		final String key = inputEt.getText().toString();
		if (mProgressDialog != null) {
			mProgressDialog.show();
		}
		ThreadUtil.executeMore(new Runnable() {
			
			@Override
			public void run() {
				final List<CarInfo> result = DriverJsonTools.getAllUnBindCarList(getApplication(),key);
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						if (mProgressDialog != null) {
							mProgressDialog.dismiss();
						}
						// Unlike the initial load, an empty search result still clears the list,
						// so a search with no match shows no rows. A null result keeps the old
						// rows.
						if(result != null){
							adapter.clear();
							adapter.addAll(result);
							adapter.notifyDataSetChanged();
						}
					}
				});
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		CarInfo carInfo = adapter.getItem(position);
		Intent intent = new Intent();
		intent.putExtra("carinfo", carInfo);
		intent.setClass(this, DriverLoginChooseCarActivity.class);
		// The caller checks only its request code and the data, so returning REQUSET as the result
		// code, rather than RESULT_OK, is still accepted there.
		setResult(DriverLoginChooseCarActivity.REQUSET, intent);
		finish();
	}
	
}
