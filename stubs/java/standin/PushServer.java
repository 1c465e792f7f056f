// Stand-in for the rescue platform's push server, written for this project's tests: a plain ServerSocket,
// a thread per connection, Java-serialized SentBody up and ReplyBody/Message down through the app's own
// CIMSession; requests are handled on the state of PlatformServer.
package standin;

import com.wyjy.nio.constant.WyjyConstant;
import com.x2s.nio.constant.CIMConstant;
import com.x2s.nio.handler.CIMRequestHandler;
import com.x2s.nio.mutual.Message;
import com.x2s.nio.mutual.ReplyBody;
import com.x2s.nio.mutual.SentBody;
import com.x2s.nio.session.CIMSession;
import com.x2s.nio.session.SessionManager;

import java.io.*;
import java.net.*;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

class PushServer implements CIMRequestHandler {

	/** 账号（司机 id）到连接 */
	static class Sessions implements SessionManager {
		private final Map<String, CIMSession> map = new ConcurrentHashMap<>();

		@Override
		public void addSession(String account, CIMSession session) {
			removeSession(session);
			session.setAccount(account);
			map.put(account, session);
		}

		@Override
		public void removeSession(CIMSession cimSession) {
			map.values().removeIf(s -> s == cimSession);
		}

		@Override
		public void removeSession(String account) {
			map.remove(account);
		}

		@Override
		public boolean containsCIMSession(CIMSession cimSession) {
			return map.containsValue(cimSession);
		}

		@Override
		public CIMSession getSession(String account) {
			return account == null ? null : map.get(account);
		}

		@Override
		public Collection<CIMSession> getSessions() {
			return new ArrayList<>(map.values());
		}

		@Override
		public String getAccount(CIMSession session) {
			return containsCIMSession(session) ? session.getAccount() : null;
		}
	}

	final Sessions sessions = new Sessions();
	private final Set<CIMSession> open = ConcurrentHashMap.newKeySet();
	private final PlatformServer srv;
	private final ServerSocket server;

	PushServer(PlatformServer srv, int port) throws IOException {
		this.srv = srv;
		server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		daemon(this::acceptLoop, "standin-push-accept");
	}

	int port() {
		return server.getLocalPort();
	}

	private static void daemon(Runnable r, String name) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		t.start();
	}

	private void acceptLoop() {
		while (!server.isClosed()) {
			try {
				Socket socket = server.accept();
				daemon(() -> serve(socket), "standin-push-" + socket.getPort());
			} catch (IOException e) {
				return;
			}
		}
	}

	private void serve(Socket socket) {
		CIMSession session = null;
		try (socket) {
			socket.setTcpNoDelay(true);
			session = new CIMSession(socket);
			open.add(session);
			if (server.isClosed()) {
				return;
			}
			ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(socket.getInputStream()));
			while (true) {
				Object o = in.readObject();
				ReplyBody reply = o instanceof SentBody ? process(session, (SentBody) o) : null;
				if (reply != null) {
					session.write(reply);
				}
			}
		} catch (Exception e) {
			// 连接结束
		} finally {
			if (session != null) {
				sessions.removeSession(session);
				open.remove(session);
			}
		}
	}

	void close() {
		try {
			server.close();
		} catch (IOException e) {
			// 已关闭
		}
		open.forEach(CIMSession::close);
	}

	boolean drop(String account) {
		CIMSession s = sessions.getSession(account);
		if (s == null) {
			return false;
		}
		sessions.removeSession(s);
		s.close();
		return true;
	}

	boolean send(String account, Message message) {
		CIMSession s = sessions.getSession(account);
		return s != null && s.write(message);
	}

	static Message message(String type, String title, String content) {
		Message m = new Message();
		m.setType(type);
		m.setTitle(title);
		m.setContent(content);
		m.setSender("system");
		return m;
	}

	private static ReplyBody reply(String key, String code) {
		ReplyBody r = new ReplyBody();
		r.setKey(key);
		r.setCode(code);
		return r;
	}

	@Override
	public ReplyBody process(CIMSession session, SentBody body) {
		srv.log(body);
		ReplyBody r;
		if (CIMConstant.RequestKey.CLIENT_BIND.equals(body.getKey())) {
			r = bind(session, body);
		} else if (WyjyConstant.RequestKey.TASK_ORDER_KEY.equals(body.getKey())) {
			r = task(session, body);
		} else {
			r = reply(body.getKey(), CIMConstant.ReturnCode.CODE_500);
		}
		PlatformServer.trace("PUSH " + body.getKey() + " " + body.get("sendkey") + " -> " + (r == null ? "-" : r.getCode()));
		return r;
	}

	/** client_bind：账号绑定到连接；同一账号的旧连接收到 "999" (强制下线) */
	private ReplyBody bind(CIMSession session, SentBody body) {
		String account = body.get("account");
		CIMSession old;
		synchronized (srv) {
			PlatformServer.Driver d = account == null ? null : srv.drivers.get(account);
			if (d == null) {
				return reply(CIMConstant.RequestKey.CLIENT_BIND, CIMConstant.ReturnCode.CODE_500);
			}
			d.deviceId = body.get("deviceId");
			d.lat = body.get("driver_lat");
			d.lng = body.get("driver_lng");
			if ("0".equals(body.get("driver_status")) || "1".equals(body.get("driver_status"))) {
				d.status = Integer.parseInt(body.get("driver_status"));
			}
			old = sessions.getSession(account);
			sessions.addSession(account, session);
		}
		if (old != null && old != session) {
			// 旧设备收到下线通知后自行退出并断开
			old.write(message("999", "下线通知", "您的账号已在其他设备登录"));
		}
		return reply(CIMConstant.RequestKey.CLIENT_BIND, CIMConstant.ReturnCode.CODE_200);
	}

	/** TASK_ORDER_KEY，按 sendkey 区分 */
	private ReplyBody task(CIMSession session, SentBody body) {
		String sendkey = String.valueOf(body.get("sendkey"));
		String orderKey = body.get("orderidkey");
		String driverId = body.get("driveridkey") != null ? body.get("driveridkey") : session.getAccount();
		long orderId = HttpApi.id(orderKey);
		String code = CIMConstant.ReturnCode.CODE_500;
		boolean accepted = false;
		synchronized (srv) {
			PlatformServer.Driver d = driverId == null ? null : srv.drivers.get(driverId);
			PlatformServer.Order o = srv.orders.get(orderId);
			boolean mine = d != null && o != null && d.driverId.equals(o.driverId);
			if ("108".equals(sendkey)) {
				if (d != null) {
					d.lat = body.get("driverLatKey");
					d.lng = body.get("driverLngKey");
				}
				return null;
			}
			if (d != null) {
				switch (sendkey) {
				case "102":
				case "103":
					d.status = "102".equals(sendkey) ? 1 : 0;
					code = CIMConstant.ReturnCode.CODE_200;
					break;
				case "104":
					if (o == null) {
						code = CIMConstant.ReturnCode.CODE_201;
					} else if (o.status != 1) {
						code = CIMConstant.ReturnCode.CODE_203;
					} else if (srv.inServiceCount(d.driverId) >= 2) {
						code = CIMConstant.ReturnCode.CODE_206;
					} else {
						o.driverId = d.driverId;
						PlatformServer.setStatus(o, 2);
						code = CIMConstant.ReturnCode.CODE_200;
						accepted = true;
					}
					break;
				case "105":
					if (mine && PlatformServer.inService(o.status)) {
						o.cancelReason = body.get("ordercancelkey");
						PlatformServer.setStatus(o, 6);
						code = CIMConstant.ReturnCode.CODE_200;
					}
					break;
				case "109":
					PlatformServer.Car c = srv.cars.get(body.get("caridkey"));
					PlatformServer.Driver holder = c == null ? null : srv.holderOf(c.carId);
					if (c != null && c.mchId.equals(d.mchId) && (holder == null || holder == d)) {
						d.carId = c.carId;
						String type = body.get("driverServiceType");
						d.serviceType = type != null ? type : c.servicetype;
						code = CIMConstant.ReturnCode.CODE_200;
					}
					break;
				case "110":
					if (mine && PlatformServer.inService(o.status)) {
						PlatformServer.setStatus(o, 4);
						code = CIMConstant.ReturnCode.CODE_200;
					} else if (mine && o.status == 4) {
						code = CIMConstant.ReturnCode.CODE_203;
					}
					break;
				default:
					break;
				}
			}
		}
		if (accepted) {
			Message taken = message("107", "任务已被接走", "{\"orderidkey\":" + orderId + "}");
			for (CIMSession s : sessions.getSessions()) {
				if (!s.getAccount().equals(driverId)) {
					s.write(taken);
				}
			}
		}
		ReplyBody r = reply(WyjyConstant.RequestKey.TASK_ORDER_KEY, code);
		r.put("sendkey", sendkey);
		if (orderKey != null) {
			r.put("orderidkey", orderKey);
		}
		return r;
	}
}
