/*
 * A serializable push message with type, title, content and sender. The timestamp is set once, at
 * construction, to the creating JVM's clock and has no setter. Because it is a normal field, it is
 * serialized along with the others. Title and sender can be set but are read back only through
 * toString.
 */
package com.x2s.nio.mutual;

import java.io.Serializable;

/**
 * 服务器推送给客户端的消息
 */
public class Message implements Serializable {
	/**
	 * A fixed version id keeps serialized instances readable between builds as long as the fields
	 * stay compatible.
	 */
	private static final long serialVersionUID = 1L;

	private String type;
	private String title;
	private String content;
	private String sender;
	private long timestamp;

	public Message() {
		timestamp = System.currentTimeMillis();
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public long getTimestamp() {
		return timestamp;
	}

	@Override
	public String toString() {
		return "Message [type=" + type + ", title=" + title + ", content=" + content
				+ ", sender=" + sender + ", timestamp=" + timestamp + "]";
	}
}
