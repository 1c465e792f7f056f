/*
 * Minimal task base that holds an order id and the same service-type and pay-status codes as
 * TaskBean.
 */
package com.velsavo.android.jn.driver.model;

// 一个任务的简要信息
public class TaskSimpleBean {
	private String orderId;

	public static final int RESCUE_LIVE = 1;
	public static final int RESCUE_TRAILER = 2;

	public static final int PAY_STATUS_NOT = 0;
	public static final int PAY_STATUS_HAS = 1;
	public static final int PAY_STATUS_FREE = 2;
}
