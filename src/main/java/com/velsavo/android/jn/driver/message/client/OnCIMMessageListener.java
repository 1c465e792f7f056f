package com.velsavo.android.jn.driver.message.client;

import com.x2s.nio.mutual.Message;
import com.x2s.nio.mutual.ReplyBody;
import com.x2s.nio.mutual.SentBody;

/**
 * 消息监听接口
 *
 */
public abstract interface OnCIMMessageListener {

	/**
	 * 接收到消息输出
	 * 
	 * @param message
	 */
	public abstract void onMessageReceived(Message message);
	/**
	 * 接收到应答
	 * @param reply
	 */
	public abstract void onReplyReceived(ReplyBody reply);
	
	/**
	 * 接连连接异常
	 * @param e 异常
	 */
	public abstract void onConnectionFailed(Exception e);
	
	/**
	 * 连接成功
	 */
	public abstract void onConnectionSucceed();
	
	/**
	 * 连接关闭
	 */
	public abstract void dispatchConnectionClosed();
	
	/**
	 * 连接状态
	 * <br>    
	 * @param isConnected
	 */
	public abstract void onConnectionStatus(boolean isConnected);
	
	/**
	 * 发送失败
	 * @param sentBody
	 */
	public abstract void onSentFailed(Exception e, SentBody sentBody);
	/**
	 * 发送成功
	 * @param sentBody
	 */
	public abstract void onSentSucceed(SentBody sentBody);

	/**
	 * 未捕获异常
	 * 
	 * @param e
	 */
	public abstract void onUncaughtException(Throwable e);
}
