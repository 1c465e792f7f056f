/*
 * String constants for the push protocol: one request key that binds a client account, and the
 * reply codes carried by ReplyBody.
 */
package com.x2s.nio.constant;

public class CIMConstant {
	public static class RequestKey {
		/** 客户端绑定账号 */
		public static final String CLIENT_BIND = "client_bind";
	}

	/**
	 * The codes are strings and are compared as text, not as numbers.
	 */
	public static class ReturnCode {
		public static final String CODE_200 = "200";
		public static final String CODE_201 = "201";
		public static final String CODE_203 = "203";
		public static final String CODE_206 = "206";
		public static final String CODE_500 = "500";
	}
}
