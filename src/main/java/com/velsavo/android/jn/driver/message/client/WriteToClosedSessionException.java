/*
 * Checked exception for a write attempted on a closed session; its constructors just pass an
 * optional message to Exception.
 */
package com.velsavo.android.jn.driver.message.client;

import java.io.Serializable;

/**
 * 发送异常
 */
public class WriteToClosedSessionException extends Exception implements Serializable {

	private static final long serialVersionUID = 1L;
	
	/**
	 * 构造异常
	 */
	public WriteToClosedSessionException() {
		super();
	}

	/**
	 * 构造异常
	 * 
	 * @param msg 异常描述
	 */
	public WriteToClosedSessionException(String msg) {
		super(msg);
	}

}
