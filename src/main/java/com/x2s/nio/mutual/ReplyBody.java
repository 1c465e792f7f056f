/*
 * A serializable reply made of the key of the request it answers, a string return code and a map
 * of string parameters.
 */
package com.x2s.nio.mutual;

import java.io.Serializable;
import java.util.HashMap;

/**
 * 服务器对一个请求的应答
 */
public class ReplyBody implements Serializable {
	private static final long serialVersionUID = 1L;

	/** 对应请求的 key */
	private String key;
	/** 返回码, 见 CIMConstant.ReturnCode */
	private String code;
	/**
	 * Values must be strings. put replaces any earlier value under the same name, and get returns
	 * null for a name never put.
	 */
	private HashMap<String, String> data = new HashMap<String, String>();

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void put(String k, String v) {
		data.put(k, v);
	}

	public String get(String k) {
		return data.get(k);
	}

	@Override
	public String toString() {
		return "ReplyBody [key=" + key + ", code=" + code + ", data=" + data + "]";
	}
}
