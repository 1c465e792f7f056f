// Stand-in for the SlidingMenu library (not served): a FrameLayout holding the content (above) and
// a left menu (behind) that is shown over the content's left side or hidden. No sliding animation
// or swipe gestures. Written for this project's callers only (DriverMainActivity).
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

	/** 菜单在左边 (the only mode this stand-in has) */
	public static final int LEFT = 0;
	/** Touch mode of the content: only its edge reacts (kept, there are no swipe gestures). */
	public static final int TOUCHMODE_MARGIN = 0;

	private final FrameLayout mAbove;
	private final FrameLayout mBehind;
	private final Paint mFadePaint = new Paint();

	private int mTouchModeAbove = TOUCHMODE_MARGIN;
	private int mBehindOffset;
	private int mShadowWidth;
	private Drawable mShadowDrawable;
	private float mFadeDegree;

	public SlidingMenu(Context context) {
		super(context);
		mAbove = new FrameLayout(context);
		mBehind = new FrameLayout(context);
		// The menu is added after the content so that, when visible, it is drawn over it.
		addView(mAbove, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		addView(mBehind, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
				Gravity.LEFT | Gravity.TOP));
		mBehind.setClickable(true); // touches on the menu do not reach the content below
		mBehind.setVisibility(View.GONE);
		setWillNotDraw(false);
	}

	/** The content part; SlidingFragmentActivity puts the activity's layout here. */
	public ViewGroup getAbove() {
		return mAbove;
	}

	/** The menu part; SlidingFragmentActivity.setBehindContentView puts the menu layout here. */
	public ViewGroup getBehind() {
		return mBehind;
	}

	public void setMode(int mode) {
		if (mode != LEFT) {
			throw new IllegalArgumentException("only SlidingMenu.LEFT is supported: " + mode);
		}
	}

	public void setTouchModeAbove(int touchMode) {
		mTouchModeAbove = touchMode;
	}

	public int getTouchModeAbove() {
		return mTouchModeAbove;
	}

	public void setShadowWidthRes(int resId) {
		mShadowWidth = getResources().getDimensionPixelSize(resId);
		invalidate();
	}

	public void setShadowDrawable(int resId) {
		mShadowDrawable = getContext().getDrawable(resId);
		invalidate();
	}

	/** 菜单宽度 = 本控件宽度 - offset */
	public void setBehindOffsetRes(int resId) {
		mBehindOffset = getResources().getDimensionPixelSize(resId);
		requestLayout();
	}

	public int getBehindOffset() {
		return mBehindOffset;
	}

	/** How much the uncovered content is darkened while the menu shows, 0 to 1. */
	public void setFadeDegree(float degree) {
		if (degree < 0 || degree > 1) {
			throw new IllegalArgumentException("fade degree must be between 0 and 1: " + degree);
		}
		mFadeDegree = degree;
		invalidate();
	}

	public void showMenu() {
		mBehind.setVisibility(View.VISIBLE);
		invalidate();
	}

	/** There is no right menu: the left one is shown. */
	public void showSecondaryMenu() {
		showMenu();
	}

	public void showContent() {
		mBehind.setVisibility(View.GONE);
		invalidate();
	}

	public boolean isMenuShowing() {
		return mBehind.getVisibility() == View.VISIBLE;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		ViewGroup.LayoutParams lp = mBehind.getLayoutParams();
		lp.width = width > 0 ? Math.max(0, width - mBehindOffset) : ViewGroup.LayoutParams.MATCH_PARENT;
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/** A touch on the content beside the open menu closes the menu. */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (isMenuShowing() && ev.getActionMasked() == MotionEvent.ACTION_DOWN && ev.getX() > mBehind.getRight()) {
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (isMenuShowing()) {
			if (ev.getActionMasked() == MotionEvent.ACTION_UP && ev.getX() > mBehind.getRight()) {
				showContent();
			}
			return true;
		}
		return super.onTouchEvent(ev);
	}

	/** Darkens the uncovered content and draws the shadow along the menu's right edge. */
	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (!isMenuShowing()) {
			return;
		}
		int edge = mBehind.getRight();
		if (mFadeDegree > 0) {
			mFadePaint.setColor(((int) (mFadeDegree * 255) << 24));
			canvas.drawRect(edge, 0, getWidth(), getHeight(), mFadePaint);
		}
		if (mShadowDrawable != null && mShadowWidth > 0) {
			mShadowDrawable.setBounds(edge, 0, edge + mShadowWidth, getHeight());
			mShadowDrawable.draw(canvas);
		}
	}
}
