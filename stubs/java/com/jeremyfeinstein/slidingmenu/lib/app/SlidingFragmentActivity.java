// Stand-in for the SlidingMenu library's SlidingFragmentActivity (not served): a support
// FragmentActivity whose window content is a SlidingMenu holding the activity's layout and a
// menu. Written for this project's callers only (DriverMainActivity).
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class SlidingFragmentActivity extends FragmentActivity {

	private SlidingMenu mSlidingMenu;
	private boolean mInstalled;

	/** Created on first use, so the window is untouched until setContentView. */
	public SlidingMenu getSlidingMenu() {
		if (mSlidingMenu == null) {
			mSlidingMenu = new SlidingMenu(this);
		}
		return mSlidingMenu;
	}

	@Override
	public void setContentView(int layoutResID) {
		ViewGroup above = getSlidingMenu().getAbove();
		above.removeAllViews();
		getLayoutInflater().inflate(layoutResID, above, true);
		installSlidingMenu();
	}

	@Override
	public void setContentView(View view) {
		ViewGroup above = getSlidingMenu().getAbove();
		above.removeAllViews();
		above.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		installSlidingMenu();
	}

	/** 设置菜单布局 */
	public void setBehindContentView(int layoutResID) {
		ViewGroup behind = getSlidingMenu().getBehind();
		behind.removeAllViews();
		getLayoutInflater().inflate(layoutResID, behind, true);
	}

	private void installSlidingMenu() {
		if (!mInstalled) {
			super.setContentView(mSlidingMenu, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			mInstalled = true;
		}
	}

	/** Back closes an open menu. */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && mSlidingMenu != null && mSlidingMenu.isMenuShowing()) {
			mSlidingMenu.showContent();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
