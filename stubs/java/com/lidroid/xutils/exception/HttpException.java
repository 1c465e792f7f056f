// Stand-in for xUtils 2 (not served): the failure HttpUtils hands to RequestCallBack.onFailure.
// Written for this project's callers only.
package com.lidroid.xutils.exception;

public class HttpException extends Exception {

	private static final long serialVersionUID = 1L;

	public HttpException(String message) {
		super(message);
	}

	public HttpException(Throwable cause) {
		super(cause);
	}
}
