/*
 * Fetches a URL with a plain GET and returns the body decoded as UTF-8. Any non-200 status or I/O
 * error gives null, and the connection is always disconnected afterwards.
 */
package com.velsavo.android.jn.driver.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 简单的 HTTP GET, 只用 java.net (TestMain 在普通 JVM 上调用)
 */
public class HttpUtils {
	private static final int TIMEOUT = 15 * 1000;

	/**
	 * 返回响应正文 (UTF-8); 连接失败或响应码不是 200 时返回 null
	 */
	public static String getJsonContent(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setRequestMethod("GET");
			// Error bodies are never read; the caller only gets null.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			return readText(conn.getInputStream());
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * Reads to the end of the stream in 4 KB chunks and closes it even if a read fails. The body
	 * is decoded in one piece, so a multi-byte character split across two chunks still decodes
	 * correctly.
	 */
	static String readText(InputStream is) throws IOException {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = is.read(buffer)) != -1) {
				bos.write(buffer, 0, len);
			}
			return new String(bos.toByteArray(), "UTF-8");
		} finally {
			is.close();
		}
	}
}
