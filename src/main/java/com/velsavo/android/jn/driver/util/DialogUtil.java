/*
 * Builds and immediately shows simple alert dialogs with a title and message, uses the app's own
 * strings for the button labels, and returns the shown dialog so the caller can dismiss it later.
 */
package com.velsavo.android.jn.driver.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.velsavo.android.jn.driver.R;

public class DialogUtil {
	/**
	 * 只有确定按钮的对话框, 创建后立即显示
	 */
	public static AlertDialog dialogCreate(Context context, String title, String message,
			DialogInterface.OnClickListener positive) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message);
		// A null listener still gives a button that just closes the dialog.
		builder.setPositiveButton(R.string.concel_task_determine, positive);
		AlertDialog dialog = builder.create();
		dialog.show();
		return dialog;
	}

	/**
	 * 确定/取消两个按钮的对话框, 创建后立即显示
	 */
	public static AlertDialog showDialg(Context context, String title, String message,
			DialogInterface.OnClickListener positive, DialogInterface.OnClickListener negative) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(R.string.concel_task_determine, positive);
		// Both buttons close the dialog after their listener runs, and either listener may be
		// null.
		builder.setNegativeButton(R.string.concel_task_concel, negative);
		AlertDialog dialog = builder.create();
		dialog.show();
		return dialog;
	}
}
