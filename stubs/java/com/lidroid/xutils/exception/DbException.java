// Stand-in for xUtils 2 (not served): the checked exception DbUtils throws. Written for this
// project's callers only.
package com.lidroid.xutils.exception;

public class DbException extends Exception {

	private static final long serialVersionUID = 1L;

	public DbException(String message) {
		super(message);
	}

	public DbException(Throwable cause) {
		super(cause);
	}
}
