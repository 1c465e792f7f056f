/*
 * Sends one bitmap as a single-part multipart/form-data POST and reports success only when the
 * reply is HTTP 200 and its JSON status equals the driver success constant. The bitmap is
 * compressed to JPEG in memory first. Then the part header, the JPEG bytes and the closing
 * delimiter are written in that order. Any exception on the way, including a body that is not
 * JSON, ends in false.
 */
package com.velsavo.android.jn.driver.util;

import android.graphics.Bitmap;
import android.util.Log;

import com.velsavo.android.jn.driver.constant.StatusConstant;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

/**
 * 图片上传: multipart/form-data POST, 一个名为 file 的 JPEG 部分
 */
public class UploadUtils {
	/**
	 * Used for both the connect timeout and the read timeout, in milliseconds: 15 seconds each.
	 */
	private static final int TIMEOUT = 15 * 1000;
	private static final String LINE_END = "\r\n";

	/**
	 * 服务器返回 200 且 JSON 中 status 为 DRIVER_SUCC 时返回 true
	 */
	public static boolean uploadFile(Bitmap bitmap, String url, String fileName) {
		if (bitmap == null) {
			return false;
		}
		HttpURLConnection conn = null;
		try {
			ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, jpeg);
			// A random UUID with its dashes removed makes it unlikely that the delimiter also
			// occurs inside the image bytes.
			String boundary = "----" + UUID.randomUUID().toString().replace("-", "");
			String head = "--" + boundary + LINE_END
					+ "Content-Disposition: form-data; name=\"file\"; filename=\"" + fileName + ".jpg\"" + LINE_END
					+ "Content-Type: image/jpeg" + LINE_END + LINE_END;
			// The leading line end ends the file data, and the two trailing dashes mark this
			// delimiter as the last one.
			String tail = LINE_END + "--" + boundary + "--" + LINE_END;

			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			OutputStream os = conn.getOutputStream();
			try {
				os.write(head.getBytes("UTF-8"));
				jpeg.writeTo(os);
				os.write(tail.getBytes("UTF-8"));
				os.flush();
			} finally {
				os.close();
			}
			// On any other status the body is never read and the method returns false.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return false;
			}
			String body = HttpUtils.readText(conn.getInputStream());
			Log.e("DriverLog", "upload " + fileName + ": " + body);
			return new JSONObject(body).optInt("status") == StatusConstant.DRIVER_SUCC;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			// Runs on every path out of the try, including the early false returns.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
