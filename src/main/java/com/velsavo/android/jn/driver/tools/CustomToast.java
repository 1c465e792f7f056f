/*
 * Shows a short-duration toast for a string resource id.
 */
package com.velsavo.android.jn.driver.tools;

import android.content.Context;
import android.widget.Toast;

public class CustomToast {
	public static void showToast(Context context, int resId) {
		Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
	}
}
