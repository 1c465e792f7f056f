package com.velsavo.android.jn.driver.message.client;

/**
 * SESSION 无效异常
 */
public class CIMSessionDisableException extends Exception {
	/**
	 * CIMPushService responds to this by re-initialising the connection instead of resending.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * 构造
	 */
	public CIMSessionDisableException() {
		super();
	}

	/**
	 * 构造异常
	 * 
	 * @param msg 异常描述
	 */
	public CIMSessionDisableException(String msg) {
		super(msg);
	}
}
