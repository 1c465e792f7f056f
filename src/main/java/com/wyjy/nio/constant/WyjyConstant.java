package com.wyjy.nio.constant;

public class WyjyConstant {
	public static class RequestKey {
		/** 订单相关请求, 具体操作由 sendkey 区分 */
		public static final String TASK_ORDER_KEY = "task_order";
	}
}
