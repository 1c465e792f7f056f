// Stand-in for xUtils 2 (not served): the answer HttpUtils hands to RequestCallBack.onSuccess.
// Written for this project's callers only.
package com.lidroid.xutils.http;

public class ResponseInfo<T> {

	public final T result;

	public ResponseInfo(T result) {
		this.result = result;
	}

	@Override
	public String toString() {
		return "ResponseInfo [result=" + result + "]";
	}
}
