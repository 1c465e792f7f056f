/*
 * Shows the installed app version and, when the user taps the detect label, looks up the latest
 * version on a worker thread. The result is posted back through mHandler to the thread that
 * created the fragment, where the progress dialog is closed and either the update prompt or an
 * up-to-date toast is shown. The root view is inflated once and kept, so later onCreateView calls
 * rebind the same layout through findView.
 */
package com.velsavo.android.jn.driver.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velsavo.android.jn.driver.R;
import com.velsavo.android.jn.driver.help.CommonHelp;
import com.velsavo.android.jn.driver.model.VersionUpdateInfo;
import com.velsavo.android.jn.driver.tools.CustomToast;
import com.velsavo.android.jn.driver.tools.DriverJsonTools;
import com.velsavo.android.jn.driver.update.UpdateManager;
import com.velsavo.android.jn.driver.util.ThreadUtil;

public class AboutWyjyFragment extends Fragment {
	private View mView;
	private TextView version_number_tv;
	private TextView version_detect_tv;
	private ProgressDialog mProgressDialog;
	private Handler mHandler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.e("driverlog", "about onCreateView");
		if (mView == null) {
			mView = inflater.inflate(R.layout.fragment_about_wyjy, container, false);
		}
		findView(mView);
		return mView;
	}

	private void findView(View rootView) {
		version_number_tv = (TextView) rootView
				.findViewById(R.id.version_number_tv);
		version_detect_tv = (TextView) rootView
				.findViewById(R.id.version_detect_tv);
		version_number_tv.setText("V" + CommonHelp.getVersion(getActivity()));

		version_detect_tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				versionDetect();
			}
		});
		// A new dialog is built each time findView runs, which is on every onCreateView, and it
		// replaces the earlier one.
		mProgressDialog = new ProgressDialog(getActivity());
		mProgressDialog.setMessage(getString(R.string.toast_loading));
	}

	private void versionDetect() {
		if (mProgressDialog != null) {
			mProgressDialog.show();
		}
		
		ThreadUtil.executeMore(new Runnable() {
			
			@Override
			public void run() {
				final VersionUpdateInfo vInfo = DriverJsonTools.getVersionUpdateInfo();
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						if (mProgressDialog != null) {
							mProgressDialog.dismiss();
						}
						// A null result closes the dialog and shows nothing further.
						if (vInfo != null) {
							// Only a strictly higher remote code opens the update prompt; an equal
							// or lower code counts as current, so the else branch always holds
							// when it is reached.
							if (vInfo.getVersioncode() > CommonHelp.getVersionCode(getActivity())) {
								UpdateManager manager = new UpdateManager(getActivity());
								manager.showUpdate(vInfo);
							} else if (vInfo.getVersioncode() <= CommonHelp.getVersionCode(getActivity())) {
								CustomToast.showToast(getActivity(), R.string.toast_latest_version);
							}
						}
					}
				});
			}
		});
	
	}

	/**
	 * The options menu is enabled in onCreate, but this override only delegates, so the fragment
	 * adds no items of its own.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.e("driverlog", "about onDestroy");
	}
}
