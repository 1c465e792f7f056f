// Stand-in for xUtils 2 (not served): the callback of HttpUtils.send; every method is called on
// the main thread. Written for this project's callers only.
package com.lidroid.xutils.http.callback;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;

public abstract class RequestCallBack<T> {

	/** Before the request starts; does nothing unless overridden. */
	public void onStart() {
	}

	/** While the body is read; total is -1 when the length is unknown. Does nothing unless overridden. */
	public void onLoading(long total, long current, boolean isUploading) {
	}

	public abstract void onSuccess(ResponseInfo<T> responseInfo);

	public abstract void onFailure(HttpException error, String msg);
}
