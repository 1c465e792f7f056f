// Stand-in for xUtils 2's HttpUtils (not served; not the app's own util.HttpUtils): one request
// with HttpURLConnection on a background thread, results on the main thread. Written for this
// project's callers only (test/HttpTest).
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class HttpUtils {

	private static final int TIMEOUT_MS = 15000;

	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * This returns nothing, whereas xUtils 2's send returns an HttpHandler the caller can use to
	 * cancel the request. Each call here starts its own daemon thread.
	 */
	public void send(final HttpRequest.HttpMethod method, final String url,
			final RequestCallBack<String> callBack) {
		runOnMain(new Runnable() {
			@Override
			public void run() {
				callBack.onStart();
			}
		});
		Thread worker = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					final String body = request(method, url, callBack);
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							callBack.onSuccess(new ResponseInfo<String>(body));
						}
					});
				} catch (final Exception e) {
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							callBack.onFailure(new HttpException(e), e.toString());
						}
					});
				}
			}
		}, "HttpUtils-send");
		worker.setDaemon(true);
		worker.start();
	}

	private String request(HttpRequest.HttpMethod method, String url,
			final RequestCallBack<String> callBack) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(TIMEOUT_MS);
			conn.setReadTimeout(TIMEOUT_MS);
			conn.setRequestMethod(method.name());
			if (method == HttpRequest.HttpMethod.POST) {
				// 没有请求体
				conn.setDoOutput(true);
				conn.setFixedLengthStreamingMode(0);
				conn.getOutputStream().close();
			}
			int code = conn.getResponseCode();
			if (code >= 400) {
				throw new IOException("HTTP " + code + " " + conn.getResponseMessage());
			}
			final long total = conn.getContentLengthLong();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			InputStream in = conn.getInputStream();
			try {
				byte[] buf = new byte[4096];
				int n;
				while ((n = in.read(buf)) != -1) {
					out.write(buf, 0, n);
					final long current = out.size();
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							callBack.onLoading(total, current, false);
						}
					});
				}
			} finally {
				in.close();
			}
			return new String(out.toByteArray(), charsetOf(conn.getContentType()));
		} finally {
			conn.disconnect();
		}
	}

	/** The charset named in a Content-Type header, else UTF-8. */
	private static Charset charsetOf(String contentType) {
		if (contentType != null) {
			for (String part : contentType.split(";")) {
				part = part.trim();
				if (part.regionMatches(true, 0, "charset=", 0, 8)) {
					try {
						return Charset.forName(part.substring(8).replace("\"", "").trim());
					} catch (IllegalArgumentException e) {
						break;
					}
				}
			}
		}
		return StandardCharsets.UTF_8;
	}

	private void runOnMain(Runnable r) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			r.run();
		} else {
			mainHandler.post(r);
		}
	}
}
