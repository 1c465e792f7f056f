/*
 * Answers in one static check whether a string is null or has no characters.
 */
package com.velsavo.android.jn.driver.util;

public class StringUtils {
	/** null 或长度为 0 */
	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}
}
