// Stand-in for the rescue platform's servers (the driver HTTP API, the photo upload, the apk download and
// the push server), written for this project's tests and manual runs; its state is seeded from
// stubs/platform-data.json on every start and changes only through the requests and the methods below.
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpServer;
import com.x2s.nio.mutual.Message;
import com.x2s.nio.mutual.SentBody;
import com.x2s.nio.session.CIMSession;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.text.SimpleDateFormat;
import java.util.*;

/**
 * 平台服务端替身：HTTP 接口、照片上传、安装包下载、推送服务。所有状态以本对象为锁。
 * 数据文件默认 stubs/platform-data.json（系统属性 standin.data 可改）。
 */
public class PlatformServer {

	/** 司机；lat/lng 为推送上报的 BD-09 位置 */
	public static class Driver {
		public String driverId, mobile, name, mchId, carId, serviceType, lat, lng, deviceId;
		public int status;
	}

	public static class Car {
		public String carId, carnum, servicetype, mchId;
	}

	/** 订单：status 1 待接 2 已接 3 已到达 8 已拍照 4 完成 5 用户取消 6 司机取消；payCode 0 未支付 1 微信 2 现金 */
	public static class Order {
		public long orderId;
		public String driverId, servicePro, custCarNum, brandName, userName, mobile, beginAddr, endAddr, price,
				createdate, modifydate, cancelReason;
		public int status, serviceType, wykId, payCode;
		public double custLng, custLat;
	}

	public static class Version {
		public int versioncode;
		public String versionname, content, url, apk;
	}

	static class Data {
		Map<String, String> fleets;
		List<Driver> drivers;
		List<Car> cars;
		List<Order> orders;
		Version version;
	}

	static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
	static volatile boolean verbose;

	final Map<String, String> fleets;
	final Map<String, Driver> drivers = new LinkedHashMap<>();
	final Map<String, Car> cars = new LinkedHashMap<>();
	final TreeMap<Long, Order> orders = new TreeMap<>();
	final Version version;
	final byte[] apk;
	final Map<String, String> smsCodes = new HashMap<>();
	final Map<String, byte[]> photos = new HashMap<>();
	private final List<SentBody> received = new ArrayList<>();
	private final Set<String> failing = new HashSet<>();
	final Random random = new Random();
	private HttpServer http;
	private PushServer push;

	private PlatformServer(Path dataFile) throws IOException {
		Data data = GSON.fromJson(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8), Data.class);
		fleets = data.fleets;
		data.drivers.forEach(d -> drivers.put(d.driverId, d));
		data.cars.forEach(c -> cars.put(c.carId, c));
		data.orders.forEach(o -> orders.put(o.orderId, o));
		version = data.version;
		apk = Files.readAllBytes(dataFile.toAbsolutePath().resolveSibling(version.apk));
	}

	/** 以数据文件的初始状态启动；端口 0 表示任选（见 httpPort()/pushPort()） */
	public static PlatformServer start(int httpPort, int pushPort) throws IOException {
		PlatformServer s = new PlatformServer(Paths.get(System.getProperty("standin.data", "stubs/platform-data.json")));
		try {
			s.push = new PushServer(s, pushPort);
			s.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpPort), 0);
			s.http.createContext("/", new HttpApi(s));
			s.http.start();
		} catch (IOException e) {
			s.stop();
			throw e;
		}
		return s;
	}

	/** 关闭 HTTP、推送端口和所有客户端连接 */
	public void stop() {
		if (http != null) {
			http.stop(0);
		}
		if (push != null) {
			push.close();
		}
	}

	public int httpPort() {
		return http.getAddress().getPort();
	}

	public int pushPort() {
		return push.port();
	}

	// ---- 给测试读写的状态 ----

	/** 短信里的验证码（最近一次 getCode 生成的，登录成功后作废） */
	public synchronized String smsCode(String mobile) {
		return smsCodes.get(mobile);
	}

	/** 收到的所有 SentBody，按到达顺序 */
	public synchronized List<SentBody> received() {
		return new ArrayList<>(received);
	}

	synchronized void log(SentBody body) {
		received.add(body);
	}

	/** 订单的副本，不存在为 null */
	public synchronized Order order(long orderId) {
		return copy(orders.get(orderId), Order.class);
	}

	public synchronized Driver driver(String driverId) {
		return copy(drivers.get(driverId), Driver.class);
	}

	/** 占用这辆车的司机 id，无人为 null */
	public synchronized String carHolder(String carId) {
		Driver d = holderOf(carId);
		return d == null ? null : d.driverId;
	}

	/** 上传的照片（JPEG），type 1..4 */
	public synchronized byte[] photo(long orderId, int type) {
		return photos.get(orderId + "/" + type);
	}

	public synchronized void setVersion(int code, String name) {
		version.versioncode = code;
		version.versionname = name;
	}

	/** 下一次调用该接口（名字如 "getCode"、"uploadImg"、"apk"）失败：status 0，uploadImg/apk 为 HTTP 500 */
	public synchronized void failNext(String endpoint) {
		failing.add(endpoint);
	}

	synchronized boolean takeFailure(String endpoint) {
		return failing.remove(endpoint);
	}

	public boolean isOnline(String account) {
		return push.sessions.getSession(account) != null;
	}

	/** 服务端关闭该司机的推送连接 */
	public boolean dropConnection(String account) {
		return push.drop(account);
	}

	// ---- 用户一侧 ----

	/** 用户下单：生成一个待接订单（福州附近，BD-09），推 "101" 给所有在线且在接单的司机；返回订单号 */
	public long newOrder(int serviceType, int wykId) {
		Order o = new Order();
		Map<String, Object> task = new LinkedHashMap<>();
		List<CIMSession> targets = new ArrayList<>();
		synchronized (this) {
			int n = random.nextInt(90000) + 10000;
			o.orderId = orders.isEmpty() ? 1 : orders.lastKey() + 1;
			o.serviceType = serviceType;
			o.wykId = wykId;
			o.servicePro = serviceType == 2 ? "拖车" : "送油 送水";
			o.custCarNum = "闽A" + n;
			o.brandName = "大众 桑塔纳";
			o.userName = "客户" + n;
			o.mobile = "155000" + n;
			o.beginAddr = "福州市鼓楼区东街" + (n % 300) + "号";
			o.endAddr = serviceType == 2 ? "福州市仓山区金山大道618号" : "";
			o.custLng = (119330000 + random.nextInt(40000) - 20000) / 1e6;
			o.custLat = (26050000 + random.nextInt(40000) - 20000) / 1e6;
			o.price = serviceType == 2 ? "300" : "80";
			o.driverId = "";
			setStatus(o, 1);
			o.createdate = o.modifydate;
			orders.put(o.orderId, o);
			task.put("orderId", o.orderId);
			task.put("serviceType", String.valueOf(o.serviceType));
			task.put("servicePro", o.servicePro);
			task.put("orderStatus", o.status);
			task.put("userlng", String.valueOf(o.custLng));
			task.put("userlat", String.valueOf(o.custLat));
			task.put("isWyk", o.wykId);
			task.put("beginLocal", o.beginAddr);
			task.put("endLocal", o.endAddr);
			task.put("createTime", o.createdate);
			task.put("userName", o.userName);
			task.put("mobile", o.mobile);
			task.put("carNum", o.custCarNum);
			task.put("carBrand", o.brandName);
			task.put("price", o.price);
			for (CIMSession session : push.sessions.getSessions()) {
				Driver d = drivers.get(session.getAccount());
				if (d != null && d.status == 1) {
					targets.add(session);
				}
			}
		}
		Message m = PushServer.message("101", "新任务", GSON.toJson(task));
		targets.forEach(session -> session.write(m));
		return o.orderId;
	}

	/** 用户取消：状态 5；有司机时推 "106" 给该司机，待接单时推 "107" 给所有在线司机 */
	public boolean customerCancel(long orderId) {
		String driverId;
		synchronized (this) {
			Order o = orders.get(orderId);
			if (o == null || !(o.status == 1 || inService(o.status))) {
				return false;
			}
			setStatus(o, 5);
			driverId = o.driverId;
		}
		String content = "{\"orderidkey\":" + orderId + "}";
		if (driverId == null || driverId.isEmpty()) {
			Message m = PushServer.message("107", "任务已取消", content);
			push.sessions.getSessions().forEach(session -> session.write(m));
		} else {
			push.send(driverId, PushServer.message("106", "用户取消任务", content));
		}
		return true;
	}

	/** 用户付款，payCode 1 微信 2 现金 */
	public synchronized boolean customerPay(long orderId, int payCode) {
		Order o = orders.get(orderId);
		if (o == null) {
			return false;
		}
		o.payCode = payCode;
		return true;
	}

	// ---- 内部 ----

	Driver holderOf(String carId) {
		return drivers.values().stream().filter(d -> carId != null && carId.equals(d.carId)).findFirst().orElse(null);
	}

	Driver driverByMobile(String mobile) {
		return drivers.values().stream().filter(d -> d.mobile.equals(mobile)).findFirst().orElse(null);
	}

	static boolean inService(int status) {
		return status == 2 || status == 3 || status == 8;
	}

	long inServiceCount(String driverId) {
		return orders.values().stream().filter(o -> driverId.equals(o.driverId) && inService(o.status)).count();
	}

	static void setStatus(Order o, int status) {
		o.status = status;
		o.modifydate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	static String nz(String s) {
		return s == null ? "" : s;
	}

	static <T> T copy(T x, Class<T> c) {
		return x == null ? null : GSON.fromJson(GSON.toJson(x), c);
	}

	static void trace(String line) {
		if (verbose) {
			System.out.println(line);
		}
	}

	/** java standin.PlatformServer [httpPort] [pushPort]；标准输入可下用户一侧的命令 */
	public static void main(String[] args) throws Exception {
		int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
		int pushPort = args.length > 1 ? Integer.parseInt(args[1]) : 23456;
		verbose = true;
		PlatformServer s = start(httpPort, pushPort);
		System.out.println("standin.PlatformServer http port " + s.httpPort() + ", push port " + s.pushPort());
		System.out.println("commands: order <1|2> [wyk 0|1] | cancel <orderId> | pay <orderId> <0|1|2> | status <orderId>");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null;) {
			String[] w = line.trim().split("\\s+");
			try {
				Object r = switch (w[0]) {
				case "order" -> s.newOrder(Integer.parseInt(w[1]), w.length > 2 ? Integer.parseInt(w[2]) : 0);
				case "cancel" -> s.customerCancel(Long.parseLong(w[1]));
				case "pay" -> s.customerPay(Long.parseLong(w[1]), Integer.parseInt(w[2]));
				case "status" -> GSON.toJson(s.order(Long.parseLong(w[1])));
				default -> "?";
				};
				System.out.println(r);
			} catch (RuntimeException e) {
				System.out.println("? " + e);
			}
		}
		Thread.currentThread().join();
	}
}
