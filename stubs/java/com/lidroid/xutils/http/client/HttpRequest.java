// Stand-in for xUtils 2 (not served): holds the HttpMethod enum HttpUtils.send takes. Written for
// this project's callers only.
package com.lidroid.xutils.http.client;

public class HttpRequest {

	private HttpRequest() {
	}

	public enum HttpMethod {
		GET, POST
	}
}
