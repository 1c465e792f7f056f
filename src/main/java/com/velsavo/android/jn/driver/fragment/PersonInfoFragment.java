/*
 * Shows the driver's name, phone number and company, read from the DriverInfo held by
 * DriverApplication. The view is inflated once and reused, but the three text views are rebound
 * and refilled each time onCreateView runs.
 */
package com.velsavo.android.jn.driver.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velsavo.android.jn.driver.DriverApplication;
import com.velsavo.android.jn.driver.R;
import com.velsavo.android.jn.driver.model.DriverInfo;

public class PersonInfoFragment extends Fragment
{
	private View mView;
	private TextView nameTv;
	private TextView telTv;
	private TextView companyTv;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		if(mView == null)
		{
			mView = inflater.inflate(R.layout.fragment_personinfo, container, false);
		}
		// The views must be bound before initData writes to them.
		findView(mView);
		initData();
		return mView;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
		
	}
	
	private void findView(View rootView)
	{
		nameTv = (TextView) rootView.findViewById(R.id.name_tv);
		telTv = (TextView) rootView.findViewById(R.id.tel_tv);
		companyTv = (TextView) rootView.findViewById(R.id.company_tv);
	}
	
	private void initData()
	{
		DriverApplication driverApplication = ((DriverApplication) getActivity().getApplication());
		// Reloaded on every view creation, so the fields reflect the application's current
		// DriverInfo.
		DriverInfo mDriver = driverApplication.getDriverInfo(getActivity());
		nameTv.setText(mDriver.getDriverName());
		telTv.setText(mDriver.getTelNumStr());
		companyTv.setText(mDriver.getChName());
	}
}
