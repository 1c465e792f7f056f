/*
 * Adds an optional red dot to a TextView by placing a round ShapeDrawable in the right-hand
 * compound drawable slot. setIsShowTip builds a new dot each time it is shown and clears only that
 * slot when it is hidden.
 */
package com.velsavo.android.jn.driver.common.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 带红点提示的 TextView, 红点画在文字右侧
 */
public class TipTextView extends TextView {

	/**
	 * Dot diameter in dp, for example 16 px at density 2.0.
	 */
	private static final int TIP_SIZE_DP = 8;

	public TipTextView(Context context) {
		super(context);
	}

	public TipTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TipTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * 显示或隐藏红点, 其它方向的 drawable 保持不变
	 */
	public void setIsShowTip(boolean isShow) {
		Drawable[] drawables = getCompoundDrawables();
		Drawable tip = null;
		if (isShow) {
			int size = Math.round(TIP_SIZE_DP * getResources().getDisplayMetrics().density);
			ShapeDrawable dot = new ShapeDrawable(new OvalShape());
			dot.getPaint().setColor(Color.RED);
			dot.setIntrinsicWidth(size);
			dot.setIntrinsicHeight(size);
			// setCompoundDrawables draws each drawable with the bounds it already has, unlike the
			// WithIntrinsicBounds variant, so without this call the dot would have empty bounds
			// and not appear.
			dot.setBounds(0, 0, size, size);
			tip = dot;
		}
		// The indices are left, top, right and bottom, and only the right slot changes, so a
		// drawable placed there earlier is replaced.
		setCompoundDrawables(drawables[0], drawables[1], tip, drawables[3]);
	}
}
