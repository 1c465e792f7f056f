/*
 * A serializable request: a key that names the operation, string parameters in a map, and its
 * creation time.
 */
package com.x2s.nio.mutual;

import java.io.Serializable;
import java.util.HashMap;

/**
 * 客户端发给服务器的请求
 */
public class SentBody implements Serializable {
	private static final long serialVersionUID = 1L;

	private String key;
	private HashMap<String, String> data = new HashMap<String, String>();
	/**
	 * Set once in the constructor and never changed, so it records when the body was built, not
	 * when it was sent.
	 */
	private long timestamp;

	public SentBody() {
		timestamp = System.currentTimeMillis();
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void put(String k, String v) {
		data.put(k, v);
	}

	public String get(String k) {
		return data.get(k);
	}

	@Override
	public String toString() {
		return "SentBody [key=" + key + ", data=" + data + ", timestamp=" + timestamp + "]";
	}
}
