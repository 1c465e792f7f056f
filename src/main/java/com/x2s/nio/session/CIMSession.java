/*
 * Wraps one accepted socket. The constructor creates and immediately flushes an
 * ObjectOutputStream, so the peer can build its input stream before any object is written. Objects
 * then go out as Java serialization through write. An account can be attached after binding, and
 * isConnected turns false once the socket is closed.
 */
package com.x2s.nio.session;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.Socket;

/**
 * 服务端的一个客户端会话: 一条已接受的连接, 对象以 Java 序列化写出.
 * 读取由服务端自己的 ObjectInputStream 负责 (应在创建本会话之后再创建, 客户端要先收到流头).
 */
public class CIMSession {
	private final Socket socket;
	private final ObjectOutputStream out;
	private String account;

	public CIMSession(Socket socket) throws IOException {
		this.socket = socket;
		this.out = new ObjectOutputStream(socket.getOutputStream());
		// 立即发出流头, 客户端的 ObjectInputStream 才能建立
		out.flush();
	}

	/**
	 * 写出一个对象; 失败时关闭会话并返回 false
	 */
	public synchronized boolean write(Object obj) {
		try {
			// The method is synchronized so two threads writing at once cannot interleave the
			// bytes of two objects on the one stream.
			out.writeObject(obj);
			// reset clears the stream's table of objects already sent. Without it, a reused and
			// modified object would go out as a back-reference to its first copy.
			out.reset();
			out.flush();
			return true;
		} catch (IOException e) {
			// Any failed write closes the socket, so later isConnected calls report false.
			close();
			return false;
		}
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public boolean isConnected() {
		return socket.isConnected() && !socket.isClosed();
	}

	public void close() {
		try {
			socket.close();
		} catch (IOException e) {
			// ignore
		}
	}
}
