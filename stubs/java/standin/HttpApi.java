// Stand-in for the rescue platform's driver HTTP API, photo upload and apk download, written for this
// project's tests: reached as an HTTP proxy (absolute-form requests for any host), it answers by the
// endpoint name in the path and the k=v&k=v last segment, on the state of PlatformServer.
package standin;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.*;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class HttpApi implements HttpHandler {

	private static final Set<String> ENDPOINTS = Set.of("getCode", "mCHDriverLogin", "getSearchMCHCar",
			"saveMCHDriverCar", "relieveCar", "getMCHDriverCar", "getMCHDriverAllOrder", "getMCHDriverOrderInfo",
			"getOrderPrice", "getOrderPayType", "updateOrderStatus", "uploadImg", "getMCHDriverViesion");
	private static final Set<String> DRIVER_ENDPOINTS = Set.of("getCode", "mCHDriverLogin", "saveMCHDriverCar",
			"relieveCar", "getMCHDriverCar", "getMCHDriverAllOrder", "getMCHDriverOrderInfo");
	private static final Set<String> ORDER_ENDPOINTS = Set.of("getMCHDriverOrderInfo", "getOrderPrice", "getOrderPayType",
			"updateOrderStatus", "uploadImg");
	private static final String[] PAY_NAMES = { "未支付", "微信支付", "现金支付" };
	private static final Pattern FILE_PART = Pattern.compile("(?is)content-disposition:[^\\r\\n]*[;\\s]name=\"?file\"?[;\\s\\r\\n]");

	/** 一次调用的结果：status 与 msg */
	private record R(int status, Object msg) {
	}

	private final PlatformServer srv;

	HttpApi(PlatformServer srv) {
		this.srv = srv;
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try (ex) {
			byte[] body = ex.getRequestBody().readAllBytes();
			String path = ex.getRequestURI().getRawPath();
			String[] segs = path.split("/");
			String endpoint = path.endsWith(".apk") ? "apk" : Arrays.stream(segs).filter(ENDPOINTS::contains).findFirst().orElse(null);
			boolean fail = endpoint != null && srv.takeFailure(endpoint);
			if (endpoint == null) {
				send(ex, 404, "text/plain", "no such endpoint".getBytes(UTF_8));
			} else if (fail && (endpoint.equals("apk") || endpoint.equals("uploadImg"))) {
				send(ex, 500, "text/plain", "error".getBytes(UTF_8));
			} else if (endpoint.equals("apk")) {
				send(ex, 200, "application/vnd.android.package-archive", srv.apk);
			} else {
				Map<String, String> p = params(segs[segs.length - 1]);
				R r;
				synchronized (srv) {
					r = fail ? new R(0, "服务器繁忙") : call(endpoint, p, ex.getRequestHeaders().getFirst("Content-Type"), body);
				}
				Map<String, Object> json = new LinkedHashMap<>();
				json.put("status", r.status);
				json.put("msg", r.msg);
				PlatformServer.trace("HTTP " + endpoint + " " + p + " -> " + r.status);
				send(ex, 200, "application/json;charset=UTF-8", PlatformServer.GSON.toJson(json).getBytes(UTF_8));
			}
		}
	}

	private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, data.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(data);
		}
	}

	/** 最后一段 k=v&k=v，UTF-8 解码 */
	private static Map<String, String> params(String last) {
		Map<String, String> p = new HashMap<>();
		for (String kv : last.split("&")) {
			int i = kv.indexOf('=');
			if (i > 0) {
				p.put(URLDecoder.decode(kv.substring(0, i), UTF_8),
						URLDecoder.decode(kv.substring(i + 1), UTF_8));
			}
		}
		return p;
	}

	static long id(String s) {
		try {
			return Long.parseLong(s.trim());
		} catch (RuntimeException e) {
			return -1;
		}
	}

	private R call(String endpoint, Map<String, String> p, String contentType, byte[] body) {
		boolean byMobile = !p.containsKey("driverId");
		PlatformServer.Driver d = byMobile ? srv.driverByMobile(p.get("mobile")) : srv.drivers.get(p.get("driverId"));
		PlatformServer.Order o = srv.orders.get(id(p.get("orderId")));
		if (d == null && DRIVER_ENDPOINTS.contains(endpoint)) {
			return new R(byMobile ? 3 : 0, "司机不存在");
		} else if (o == null && ORDER_ENDPOINTS.contains(endpoint)) {
			return new R(0, "订单不存在");
		}
		switch (endpoint) {
		case "getCode":
			String sms = String.format("%06d", srv.random.nextInt(1000000));
			srv.smsCodes.put(d.mobile, sms);
			PlatformServer.trace("SMS " + d.mobile + " " + sms);
			return new R(1, "验证码已发送");
		case "mCHDriverLogin":
			String code = srv.smsCodes.get(d.mobile);
			if (code == null || !code.equals(p.get("code"))) {
				return new R(4, "验证码错误");
			}
			srv.smsCodes.remove(d.mobile);
			PlatformServer.Car car = srv.cars.get(d.carId);
			Map<String, Object> login = new LinkedHashMap<>();
			login.put("driverId", d.driverId);
			login.put("mcarId", car == null ? "" : car.carId);
			login.put("mchId", d.mchId);
			login.put("mchName", PlatformServer.nz(srv.fleets.get(d.mchId)));
			login.put("name", d.name);
			login.put("mobile", d.mobile);
			login.put("carNum", car == null ? "" : car.carnum);
			login.put("status", d.status);
			login.put("servicetype", car == null ? "" : PlatformServer.nz(d.serviceType));
			return new R(1, login);
		case "getSearchMCHCar":
			List<Map<String, Object>> found = new ArrayList<>();
			String search = PlatformServer.nz(p.get("search"));
			for (PlatformServer.Car c : srv.cars.values()) {
				if (c.mchId.equals(p.get("mchId")) && srv.holderOf(c.carId) == null && c.carnum.contains(search)) {
					found.add(car(c));
				}
			}
			return new R(1, found);
		case "saveMCHDriverCar":
			PlatformServer.Car c = srv.cars.get(p.get("carId"));
			if (c == null || !c.mchId.equals(d.mchId)) {
				return new R(5, "没有该车");
			}
			PlatformServer.Driver holder = srv.holderOf(c.carId);
			if (holder != null && holder != d) {
				return new R(6, "车辆被占用");
			}
			d.carId = c.carId;
			d.serviceType = c.servicetype;
			return new R(1, "绑定成功");
		case "relieveCar":
			d.carId = "";
			d.serviceType = "";
			return new R(1, "解绑成功");
		case "getMCHDriverCar":
			PlatformServer.Car held = srv.cars.get(d.carId);
			if (held == null) {
				return new R(5, "没有该车");
			}
			return new R(1, Map.of("carId", held.carId, "carnum", held.carnum, "driver_status", d.status));
		case "getMCHDriverAllOrder":
			List<Map<String, Object>> list = new ArrayList<>();
			for (PlatformServer.Order x : srv.orders.descendingMap().values()) {
				if (d.driverId.equals(x.driverId)) {
					list.add(item(x));
				}
			}
			return new R(1, list);
		case "getMCHDriverOrderInfo":
			return d.driverId.equals(o.driverId) ? new R(1, info(o)) : new R(0, "订单不存在");
		case "getOrderPrice":
			return new R(1, Map.of("price", PlatformServer.nz(o.price)));
		case "getOrderPayType":
			return new R(1, Map.of("paymentconfigname", o.payCode));
		case "updateOrderStatus":
			if (o.status != 2) {
				return new R(0, "订单状态不对");
			}
			PlatformServer.setStatus(o, 3);
			return new R(1, "已到达");
		case "uploadImg":
			return upload(o, (int) id(p.get("type")), contentType, body);
		default: // getMCHDriverViesion
			PlatformServer.Version v = srv.version;
			return new R(1, Map.of("content", v.content, "url", v.url, "versioncode", v.versioncode, "versionname", v.versionname));
		}
	}

	private static Map<String, Object> car(PlatformServer.Car c) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("carId", c.carId);
		m.put("carnum", c.carnum);
		m.put("servicetype", c.servicetype);
		return m;
	}

	/** 订单列表的一项 */
	private static Map<String, Object> item(PlatformServer.Order o) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("orderId", String.valueOf(o.orderId));
		m.put("bness_name", o.serviceType);
		m.put("begin_addr", PlatformServer.nz(o.beginAddr));
		m.put("paymentstatus", o.payCode == 0 ? 0 : 1);
		m.put("createdate", o.createdate);
		m.put("order_status", o.status);
		return m;
	}

	/** 订单详情：列表项再加客户、车辆、价格、付款方式（文字）和位置 */
	private static Map<String, Object> info(PlatformServer.Order o) {
		Map<String, Object> m = item(o);
		m.put("wykId", o.wykId);
		m.put("cust_car_num", PlatformServer.nz(o.custCarNum));
		m.put("bness_name2", PlatformServer.nz(o.servicePro));
		m.put("brand_name", PlatformServer.nz(o.brandName));
		m.put("expect_price", PlatformServer.nz(o.price));
		m.put("paymentconfigname", o.payCode >= 0 && o.payCode < PAY_NAMES.length ? PAY_NAMES[o.payCode] : "未知");
		m.put("modifydate", o.modifydate);
		m.put("mobile", PlatformServer.nz(o.mobile));
		m.put("username", PlatformServer.nz(o.userName));
		m.put("cust_lng", o.custLng);
		m.put("cust_lat", o.custLat);
		m.put("end_addr", PlatformServer.nz(o.endAddr));
		return m;
	}

	/** 照片上传：保存 "file" 部分的 JPEG；必拍的照片（1..3，无忧卡订单再加 4）齐了且订单已到达时转为 8 */
	private R upload(PlatformServer.Order o, int type, String contentType, byte[] body) {
		if (!PlatformServer.inService(o.status)) {
			return new R(0, "订单不在服务中");
		} else if (type < 1 || type > 4) {
			return new R(2, "参数错误");
		}
		byte[] img = filePart(contentType, body);
		if (img == null || img.length == 0) {
			return new R(7, "图片不存在");
		} else if (img.length < 3 || (img[0] & 0xff) != 0xFF || (img[1] & 0xff) != 0xD8) {
			return new R(8, "图片格式不正确");
		}
		srv.photos.put(o.orderId + "/" + type, img);
		boolean all = true;
		for (int t = 1; t <= (o.wykId == 1 ? 4 : 3); t++) {
			all &= srv.photos.containsKey(o.orderId + "/" + t);
		}
		if (all && o.status == 3) {
			PlatformServer.setStatus(o, 8);
		}
		return new R(1, "上传成功");
	}

	/** multipart/form-data 中 name="file" 部分的内容（按 ISO-8859-1 逐字节对应来找边界） */
	private static byte[] filePart(String contentType, byte[] body) {
		Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType == null ? "" : contentType);
		if (!bm.find()) {
			return null;
		}
		String text = new String(body, StandardCharsets.ISO_8859_1);
		String delim = "--" + bm.group(1);
		for (int pos = text.indexOf(delim); pos >= 0;) {
			int headEnd = text.indexOf("\r\n\r\n", pos);
			int end = headEnd < 0 ? -1 : text.indexOf("\r\n" + delim, headEnd + 4);
			if (end < 0) {
				return null;
			} else if (FILE_PART.matcher(text.substring(pos, headEnd + 2)).find()) {
				return Arrays.copyOfRange(body, headEnd + 4, end);
			}
			pos = end + 2;
		}
		return null;
	}
}
