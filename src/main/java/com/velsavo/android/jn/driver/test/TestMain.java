/*
 * Fetches one driver-order URL through the app's HttpUtils.getJsonContent from a plain main method
 * and prints the raw reply.
 */
package com.velsavo.android.jn.driver.test;

import com.velsavo.android.jn.driver.util.HttpUtils;

public class TestMain {

	public static void main(String[] args) {
		String url="http://203.0.113.10:8123/wyjy/driver/getMCHDriverAllOrder/mobile=13800000000";
		String result = HttpUtils.getJsonContent(url);
		System.out.println(result);
	}
}
