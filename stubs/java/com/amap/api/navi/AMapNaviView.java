// Stand-in for AMap navigation's AMapNaviView (not served in this API): shows no map, only a
// plain panel with the word "导航". It can be inflated from XML and takes the host's lifecycle
// calls. Written for this project's callers only (NaviEmulatorActivity).
package com.amap.api.navi;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AMapNaviView extends FrameLayout {

	private AMapNaviViewListener mListener;
	private boolean mCreated;

	public AMapNaviView(Context context) {
		this(context, null);
	}

	public AMapNaviView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AMapNaviView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		setBackgroundColor(Color.rgb(0xE8, 0xE8, 0xE8));
		TextView label = new TextView(context);
		label.setText("导航");
		label.setTextColor(Color.DKGRAY);
		label.setTextSize(20);
		addView(label, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
	}

	/** Must come before the other lifecycle calls. There is no map state to restore. */
	public void onCreate(Bundle savedInstanceState) {
		mCreated = true;
	}

	/** No map to start drawing; only the order of the calls is checked. */
	public void onResume() {
		checkCreated("onResume");
	}

	/** No map to stop drawing; only the order of the calls is checked. */
	public void onPause() {
		checkCreated("onPause");
	}

	public void onDestroy() {
		mCreated = false;
		mListener = null;
	}

	/** There is no map (camera, zoom) whose state could be saved. */
	public void onSaveInstanceState(Bundle outState) {
		checkCreated("onSaveInstanceState");
	}

	public void setAMapNaviViewListener(AMapNaviViewListener listener) {
		mListener = listener;
	}

	private void checkCreated(String call) {
		if (!mCreated) {
			throw new IllegalStateException("AMapNaviView." + call + " before onCreate");
		}
	}
}
