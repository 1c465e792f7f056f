/*
 * Checked exception signalling that the network is unavailable; it carries only an optional
 * message.
 */
package com.velsavo.android.jn.driver.message.client;

/**
 * 网络不可用异常
 */
public class NetWorkDisableException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * 构造
	 */
	public NetWorkDisableException() {
		super();
	}

	/**
	 * 构造异常
	 * 
	 * @param msg 异常描述
	 */
	public NetWorkDisableException(String msg) {
		super(msg);
	}
}
