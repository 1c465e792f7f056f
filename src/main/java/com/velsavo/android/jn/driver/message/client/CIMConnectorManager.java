/*
 * Keeps one TCP push connection. connect opens the socket on a background thread, exchanges
 * object-stream headers, stores the socket and output stream as the current session, and starts a
 * daemon reader thread that dispatches incoming ReplyBody and Message objects by type. Outgoing
 * SentBody objects go through a separate single-thread executor, so they are written in call
 * order. Every result reaches the listener through post, on the main thread. The socket field
 * marks the current session: the first path to clear it owns the close, and only a reader that
 * clears it reports a dropped connection.
 */
package com.velsavo.android.jn.driver.message.client;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.x2s.nio.mutual.Message;
import com.x2s.nio.mutual.ReplyBody;
import com.x2s.nio.mutual.SentBody;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;

/**
 * 推送连接管理: 一条 TCP 连接, 对象以 Java 序列化传输 (上行 SentBody, 下行 ReplyBody / Message).
 * 所有监听回调都在主线程执行.
 */
public class CIMConnectorManager {
	private static final String TAG = CIMConnectorManager.class.getSimpleName();
	/**
	 * In milliseconds; used both for the connect and as the read timeout while waiting for the
	 * server's stream header.
	 */
	private static final int CONNECT_TIMEOUT = 10 * 1000;

	/**
	 * destroy clears this, so the next getManager builds a new instance with fresh executors.
	 */
	private static CIMConnectorManager manager;

	private Context context;
	private OnCIMMessageListener listener;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final ExecutorService connectExecutor = newSingleThreadExecutor("cim-connect");
	/** 单线程, 保证发送顺序 */
	private final ExecutorService sendExecutor = newSingleThreadExecutor("cim-send");

	/** 当前会话; 由我们关闭时先置空, 读线程据此不再通知连接断开 */
	private Socket socket;
	/**
	 * Output stream of the current socket; it is always set and cleared together with socket.
	 */
	private ObjectOutputStream out;
	/**
	 * True from the moment a connect is queued until doConnect finishes either way; it blocks a
	 * second attempt from running at the same time.
	 */
	private boolean connecting;
	/**
	 * Once set, connect, doSend and a finishing doConnect all give up; nothing resets it on this
	 * instance.
	 */
	private boolean destroyed;

	private CIMConnectorManager() {
	}

	/**
	 * 返回唯一的管理器, 并把 context (CIMPushService) 设为它的 context 和监听者
	 */
	public static synchronized CIMConnectorManager getManager(Context context) {
		if (manager == null) {
			manager = new CIMConnectorManager();
		}
		// The listener is replaced on every call, so the most recent caller receives all later
		// callbacks.
		manager.setContext(context);
		return manager;
	}

	private synchronized void setContext(Context context) {
		this.context = context;
		// A context that is not an OnCIMMessageListener leaves no listener, and posted callbacks
		// are then dropped.
		this.listener = context instanceof OnCIMMessageListener ? (OnCIMMessageListener) context : null;
	}

	/**
	 * 在后台线程连接服务器; 已连接或正在连接时直接返回
	 */
	public synchronized void connect(final String host, final int port) {
		// Calls made while connected or connecting are ignored, not queued.
		if (destroyed || connecting || isConnected()) {
			return;
		}
		// With no active network it fails at once on the main thread with NetWorkDisableException
		// and does not try the socket.
		if (!netWorkAvailable(context)) {
			final Exception e = new NetWorkDisableException();
			post(new ListenerCall() {
				@Override
				public void call(OnCIMMessageListener l) {
					l.onConnectionFailed(e);
				}
			});
			return;
		}
		// Set under the lock before the handoff, so a second connect that arrives before the
		// worker starts still sees it.
		connecting = true;
		connectExecutor.execute(new Runnable() {
			@Override
			public void run() {
				doConnect(host, port);
			}
		});
	}

	private void doConnect(String host, int port) {
		Socket s = new Socket();
		try {
			s.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
			// 等待服务器的流头时也设超时, 避免一直卡在连接中
			s.setSoTimeout(CONNECT_TIMEOUT);
			// Each ObjectOutputStream writes a header. Flushing it before creating the
			// ObjectInputStream matters because that constructor blocks until the peer's header
			// arrives, and a peer doing the same would otherwise wait forever.
			ObjectOutputStream o = new ObjectOutputStream(s.getOutputStream());
			o.flush();
			ObjectInputStream in = new ObjectInputStream(s.getInputStream());
			// After the handshake, reads block with no timeout, so an idle connection is not
			// treated as broken.
			s.setSoTimeout(0);
			synchronized (this) {
				connecting = false;
				// destroy ran during the handshake, so the new socket is closed instead of being
				// published.
				if (destroyed) {
					closeQuietly(s);
					return;
				}
				socket = s;
				out = o;
			}
			// 先通知连接成功, 再开始读, 保证回调顺序
			post(new ListenerCall() {
				@Override
				public void call(OnCIMMessageListener l) {
					l.onConnectionSucceed();
				}
			});
			startReader(s, in);
		} catch (final Exception e) {
			Log.e(TAG, "connect " + host + ":" + port + " failed", e);
			closeQuietly(s);
			synchronized (this) {
				connecting = false;
			}
			post(new ListenerCall() {
				@Override
				public void call(OnCIMMessageListener l) {
					l.onConnectionFailed(e);
				}
			});
		}
	}

	private void startReader(final Socket s, final ObjectInputStream in) {
		Thread reader = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while (true) {
						// Blocks until the next object arrives; objects of any other type are read
						// and ignored.
						final Object obj = in.readObject();
						if (obj instanceof ReplyBody) {
							post(new ListenerCall() {
								@Override
								public void call(OnCIMMessageListener l) {
									l.onReplyReceived((ReplyBody) obj);
								}
							});
						} else if (obj instanceof Message) {
							post(new ListenerCall() {
								@Override
								public void call(OnCIMMessageListener l) {
									l.onMessageReceived((Message) obj);
								}
							});
						}
					}
				} catch (Exception e) {
					// Reached on any exception, whether end of stream, a socket closed by
					// closeSession or destroy, or an object that cannot be read.
					Log.d(TAG, "reader ended: " + e);
				}
				// 不是我们关闭的会话才通知连接断开
				if (dropSession(s)) {
					post(new ListenerCall() {
						@Override
						public void call(OnCIMMessageListener l) {
							l.dispatchConnectionClosed();
						}
					});
				}
			}
		}, "cim-reader");
		// A daemon thread does not keep the process alive.
		reader.setDaemon(true);
		reader.start();
	}

	/** s 仍是当前会话时丢弃它并返回 true */
	private synchronized boolean dropSession(Socket s) {
		// The socket is closed even when it is no longer current, so it is always released.
		closeQuietly(s);
		if (socket != s) {
			return false;
		}
		socket = null;
		out = null;
		return true;
	}

	/**
	 * 按顺序在后台发送
	 */
	public void send(final SentBody body) {
		if (body == null) {
			return;
		}
		try {
			// execute throws RejectedExecutionException once destroy has shut the executor down.
			sendExecutor.execute(new Runnable() {
				@Override
				public void run() {
					doSend(body);
				}
			});
		} catch (RejectedExecutionException e) {
			// 已销毁
			Log.d(TAG, "send after destroy: " + body);
		}
	}

	private void doSend(final SentBody body) {
		Socket s;
		ObjectOutputStream o;
		synchronized (this) {
			if (destroyed) {
				return;
			}
			// Takes a snapshot under the lock and writes outside it, so a slow write does not
			// block connect or isConnected.
			s = socket;
			o = out;
		}
		// With no session the body is not kept for later; it is reported as failed with
		// CIMSessionDisableException.
		if (o == null) {
			post(new ListenerCall() {
				@Override
				public void call(OnCIMMessageListener l) {
					l.onSentFailed(new CIMSessionDisableException(), body);
				}
			});
			return;
		}
		try {
			o.writeObject(body);
			// reset clears the stream's table of objects already written. Without it, a body
			// object that is reused or changed would be sent as a back-reference to its earlier
			// state.
			o.reset();
			o.flush();
			post(new ListenerCall() {
				@Override
				public void call(OnCIMMessageListener l) {
					l.onSentSucceed(body);
				}
			});
		} catch (IOException e) {
			Log.e(TAG, "send failed", e);
			// Closes the session only if s is still current, so a newer connection is left alone.
			closeSession(s);
			post(new ListenerCall() {
				@Override
				public void call(OnCIMMessageListener l) {
					l.onSentFailed(new WriteToClosedSessionException(), body);
				}
			});
		}
	}

	/**
	 * 关闭当前会话 (我们关闭的, 不通知连接断开)
	 */
	public void closeSession() {
		Socket s;
		synchronized (this) {
			s = socket;
		}
		closeSession(s);
	}

	private void closeSession(Socket s) {
		synchronized (this) {
			// Returns when there is no session or it was already replaced, so a second close does
			// nothing.
			if (s == null || socket != s) {
				return;
			}
			socket = null;
			out = null;
		}
		// Closing the socket makes the reader's readObject fail; the reader then finds the session
		// already cleared and sends no closed notice.
		closeQuietly(s);
	}

	/**
	 * 关闭会话, 停止后台线程; 下次 getManager 会创建新的管理器
	 */
	public void destroy() {
		synchronized (this) {
			// Set first, so a doConnect or doSend already in progress sees it before the session
			// is closed.
			destroyed = true;
		}
		closeSession();
		// shutdownNow interrupts running tasks and discards queued sends without running them.
		connectExecutor.shutdownNow();
		sendExecutor.shutdownNow();
		synchronized (CIMConnectorManager.class) {
			// Clears the static only while it still points to this instance.
			if (manager == this) {
				manager = null;
			}
		}
	}

	public void deliverIsConnected() {
		// Read on the calling thread; the value is delivered later on the main thread and may be
		// out of date by then.
		final boolean connected = isConnected();
		post(new ListenerCall() {
			@Override
			public void call(OnCIMMessageListener l) {
				l.onConnectionStatus(connected);
			}
		});
	}

	public synchronized boolean isConnected() {
		// socket is non-null only after a completed handshake, and isClosed covers a socket closed
		// locally.
		return socket != null && socket.isConnected() && !socket.isClosed();
	}

	public static boolean netWorkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing ConnectivityManager counts as no network.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** 在主线程调用当前的监听者 */
	private void post(final ListenerCall call) {
		// Every listener callback goes through here, so callbacks run on the main thread in the
		// order they were posted.
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				OnCIMMessageListener l;
				synchronized (CIMConnectorManager.this) {
					// Read when the callback runs, not when it was posted, so a listener set later
					// by getManager also receives callbacks queued earlier.
					l = listener;
				}
				if (l != null) {
					call.call(l);
				}
			}
		});
	}

	private interface ListenerCall {
		void call(OnCIMMessageListener l);
	}

	private static void closeQuietly(Socket s) {
		if (s != null) {
			try {
				s.close();
			} catch (IOException e) {
				// ignore
			}
		}
	}

	/**
	 * Each executor gets a single named daemon worker thread.
	 */
	private static ExecutorService newSingleThreadExecutor(final String name) {
		return Executors.newSingleThreadExecutor(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, name);
				t.setDaemon(true);
				return t;
			}
		});
	}
}
