/*
 * Stand-in for the payment host (part of PayHost): the JSON services under the LEFU_* bases
 * (mes/, customerapp/, mobilelr/, customerAppService/ ...), served on 127.0.0.1. A path is matched
 * without its base; the parameters come from the query and the form body. The answers are built
 * from PayHost's store; a path it does not serve gets {"errCode":"E404","errMsg":...}, which the
 * app's parsers report as a business error.
 */
package com.rennemex.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class HostHttp implements HttpHandler {

	private static final String[] BASES = { "mes/", "customerapp/", "mobilelr/", "customerAppService/",
			"wxcustfront/", "jp-communication/", "fp-plug/", "fp-app/" };

	/** The paths served for a logged-in merchant (loginKey, or customerNo). */
	private static final java.util.Set<String> SESSION_PATHS = new java.util.HashSet<String>(java.util.Arrays.asList(
			"logout.json", "user/resetpassword", "machineBind/bindding", "pos/getshopposinfo", "order/getorderlist",
			"user/getindexinfo", "order/getorderinfo", "order/getsignpic", "order/setsignpic",
			"settle/getsettleaccountinfolist", "settle/getsettlebilllist", "payback/paybacklist",
			"notice/getbulletinlist", "mc/queryMsgs"));

	private final PayHost host;
	private final HttpServer server;

	HostHttp(PayHost host, int port) throws IOException {
		this.host = host;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		server.createContext("/", this);
		server.start();
	}

	int port() {
		return server.getAddress().getPort();
	}

	void stop() {
		server.stop(0);
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		byte[] out;
		int status = 200;
		try {
			String path = ex.getRequestURI().getPath().replaceAll("/+", "/");
			if (path.startsWith("/")) {
				path = path.substring(1);
			}
			for (String b : BASES) {
				if (path.startsWith(b)) {
					path = path.substring(b.length());
					break;
				}
			}
			Map<String, String> q = new HashMap<String, String>();
			parse(ex.getRequestURI().getRawQuery(), q);
			parse(new String(read(ex.getRequestBody()), PayHost.UTF8), q);
			String loginKey = ex.getRequestHeaders().getFirst("loginKey");
			if (loginKey != null && !q.containsKey("loginKey")) {
				q.put("loginKey", loginKey);
			}
			Object answer;
			synchronized (host) {
				answer = answer(path, q);
			}
			if (answer instanceof byte[]) {
				out = (byte[]) answer;
			} else {
				out = String.valueOf(answer).getBytes(PayHost.UTF8);
			}
		} catch (Exception e) {
			status = 500;
			out = String.valueOf(e).getBytes(PayHost.UTF8);
		}
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		ex.sendResponseHeaders(status, out.length);
		OutputStream os = ex.getResponseBody();
		os.write(out);
		os.close();
	}

	/** The answer to one path: a JSON text, or bytes. */
	private Object answer(String path, Map<String, String> q) throws Exception {
		if ("getCustomerByUsername".equals(path)) {
			JSONObject out = new JSONObject();
			PayHost.Account a = host.accounts.get(q.get("username"));
			if (a != null) {
				out.put(a.customerNo, new JSONObject().put("fullName", a.shopName).put("shno", merchantNo(a))
						.put("ptl", "0").put("bf", "0").put("mcc", "5411"));
			}
			return out;
		}
		if ("login.json".equals(path)) {
			PayHost.Account a = host.accounts.get(q.get("username"));
			if (a == null) {
				return new JSONObject().put("resultCode", "10").put("resultMsg", "user not registered");
			}
			if (!a.password.equals(q.get("password"))) {
				return new JSONObject().put("resultCode", "11").put("resultMsg", "wrong password");
			}
			PayHost.Session s = host.newSession(a);
			return new JSONObject().put("resultCode", "00").put("resultMsg", "SUCCESS").put("cn", a.customerNo)
					.put("oc", s.operatorCode).put("ot", "1").put("mk", s.macKey).put("ilk", s.loginKey)
					.put("llk", s.lefuTongLoginKey).put("userName", a.phone);
		}
		if (path.startsWith("validCredit") || path.startsWith("posCustvalidCreditCard")
				|| "validVirtualOperator".equals(path) || "posCustValidCreditBig".equals(path)) {
			String[] bank = HostData.bank(q.get("cardNo"));
			boolean known = bank[1].length() > 0;
			return new JSONObject().put("code", "00").put("resultCode", known ? "00" : "01")
					.put("msg", known ? bank[1] : "card not supported");
		}
		if ("verifycode".equals(path)) {
			String phone = q.get("phone");
			if (phone == null || phone.length() == 0) {
				return new JSONObject().put("success", "false").put("reason", "no phone number");
			}
			String code = String.format("%06d", Math.abs(host.randomHex(4).hashCode()) % 1000000);
			host.smsCodes.put(phone, code);
			return new JSONObject().put("success", "true").put("data", code);
		}
		if ("checkCity/findCitysByCode".equals(path)) {
			return new JSONObject().put("success", "true").put("data", HostData.cities(q.get("provinceCode")));
		}
		if ("bankcard/bankAutoComplete".equals(path)) {
			JSONArray data = new JSONArray();
			JSONArray found = HostData.branches("", q.get("bankCode"));
			for (int i = 0; i < found.length(); i++) {
				String name = found.getJSONArray(i).getString(1);
				if (name.toLowerCase().contains(String.valueOf(q.get("bankName")).toLowerCase())
						|| q.get("areaCode") != null && found.getJSONArray(i).getString(0).contains(q.get("areaCode"))) {
					data.put(new JSONObject().put("cnapsNo", found.getJSONArray(i).getString(0)).put("bankName", name));
				}
			}
			return new JSONObject().put("success", "true").put("data", data);
		}
		if ("register/submitRegister".equals(path)) {
			String phone = q.get("phone");
			if (phone == null || phone.length() == 0 || host.accounts.containsKey(phone)) {
				return new JSONObject().put("success", "false").put("reason",
						phone == null || phone.length() == 0 ? "no phone number" : "phone number already registered");
			}
			host.register(new JSONObject(q));
			return new JSONObject().put("success", "true");
		}
		PayHost.Session s = host.sessions.get(q.get("loginKey"));
		PayHost.Account a = s != null ? s.account : host.accountByCustomer(q.get("customerNo"));
		if (a == null) {
			return SESSION_PATHS.contains(path) ? err("E01", "not logged in")
					: err("E404", "not served by the stand-in host: " + path);
		}
		if ("logout.json".equals(path)) {
			if (s != null) {
				host.sessions.remove(s.loginKey);
				host.sessions.remove(s.lefuTongLoginKey);
			}
			return new JSONObject().put("msg", "SUCCESS");
		}
		if ("user/resetpassword".equals(path)) {
			if (!a.password.equals(q.get("oldPassword"))) {
				return err("11", "wrong password");
			}
			a.password = q.get("newPassword");
			return new JSONObject().put("msg", "SUCCESS");
		}
		if ("machineBind/bindding".equals(path)) {
			PayHost.Terminal t = host.terminalsBySn.get(q.get("sn"));
			if (t != null && !t.customerNo.equals(a.customerNo)) {
				return err("06", "device bound to another merchant");
			}
			if (t == null) {
				host.bind(a, q.get("sn"));
			}
			return new JSONObject().put("code", "00").put("msg", "SUCCESS");
		}
		if ("pos/getshopposinfo".equals(path)) {
			JSONArray list = new JSONArray();
			for (PayHost.Terminal t : host.terminalsBySn.values()) {
				if (t.customerNo.equals(a.customerNo)) {
					list.put(new JSONObject().put("posId", t.id).put("posSn", t.sn).put("type", "MPOS")
							.put("bindPhoneNo", a.phone));
				}
			}
			return new JSONObject().put("posList", list);
		}
		if ("order/getorderlist".equals(path) || "user/getindexinfo".equals(path)) {
			long before = q.containsKey("orderId") ? Long.parseLong(q.get("orderId")) : Long.MAX_VALUE;
			int length = q.containsKey("length") ? Integer.parseInt(q.get("length")) : 10;
			JSONArray list = new JSONArray();
			long sum = 0;
			int count = 0;
			for (int i = host.orders.size() - 1; i >= 0; i--) {
				PayHost.Order o = host.orders.get(i);
				PayHost.Terminal t = host.terminalById(o.terminalId);
				if (t == null || !t.customerNo.equals(a.customerNo) || o.rrn == null) {
					continue;
				}
				if ("1".equals(o.status)) {
					count++;
					sum += o.amount;
				}
				if (o.id < before && list.length() < length) {
					list.put(new JSONObject().put("orderId", String.valueOf(o.id)).put("externalId", o.orderNo)
							.put("amount", PayHost.yuan(o.amount)).put("orderAmount", PayHost.yuan(o.amount))
							.put("pan", PayHost.mask(o.pan)).put("createTime", o.time).put("status", o.status)
							.put("customerNo", a.customerNo).put("haveSignPic", o.signPic != null));
				}
			}
			if ("order/getorderlist".equals(path)) {
				return new JSONObject().put("orderList", list);
			}
			return new JSONObject().put("customerShortName", a.shopName).put("customerNo", a.customerNo)
					.put("unsettledAmount", PayHost.yuan(sum)).put("transAmount", PayHost.yuan(sum))
					.put("transNum", String.valueOf(count)).put("settleInfo", "T+1").put("settleDate", "")
					.put("totalAmount", PayHost.yuan(sum)).put("lsyFeeAmount", "0.00").put("orderList", list);
		}
		if ("order/getorderinfo".equals(path) || "order/getsignpic".equals(path) || "order/setsignpic".equals(path)) {
			PayHost.Order o = host.orderByNo(String.valueOf(q.get("externalId")));
			PayHost.Terminal t = o == null ? null : host.terminalById(o.terminalId);
			if (t == null || !t.customerNo.equals(a.customerNo)) {
				return "order/getsignpic".equals(path) ? "E25" : err("25", "no such order");
			}
			if ("order/getsignpic".equals(path)) {
				return o.signPic == null ? "E26" : HostIso8583.unhex(o.signPic);
			}
			if ("order/setsignpic".equals(path)) {
				if (q.containsKey("signPic")) {
					o.signPic = q.get("signPic");
					o.signStatus = "1";
				}
				return new JSONObject().put("msg", "SUCCESS");
			}
			return new JSONObject().put("amount", PayHost.yuan(o.amount)).put("pan", PayHost.mask(o.pan))
					.put("createTime", o.time).put("status", o.status).put("customerNo", a.customerNo)
					.put("transType", o.type).put("issuer", HostData.bank(o.pan)[1]).put("posCati", o.terminalId)
					.put("posBatch", o.batchNo).put("cardType", HostData.bank(o.pan)[2]).put("externalId", o.orderNo)
					.put("customerOrderCode", o.orderNo).put("posRequestId", o.trace == null ? "" : o.trace)
					.put("creditStatus", "0").put("haveSignPic", String.valueOf(o.signPic != null))
					.put("uploadSignPicType", "0").put("customerFee", "0.00").put("responseCode", "00")
					.put("responseMessage", "SUCCESS").put("authorizationCode", o.authCode);
		}
		if ("settle/getsettleaccountinfolist".equals(path)) {
			JSONArray list = new JSONArray();
			if (a.bankCardNo != null && a.bankCardNo.length() > 0) {
				list.put(new JSONObject().put("bankAccountNo", PayHost.mask(a.bankCardNo))
						.put("openBankName", HostData.bank(a.bankCardNo)[1]).put("priority", "1"));
			}
			return new JSONObject().put("settleAccountList", list);
		}
		if ("settle/getsettlebilllist".equals(path)) {
			return new JSONObject().put("settleList", new JSONArray());
		}
		if ("payback/paybacklist".equals(path)) {
			JSONArray list = new JSONArray();
			for (PayHost.Order o : host.orders) {
				PayHost.Terminal t = host.terminalById(o.terminalId);
				if (t != null && t.customerNo.equals(a.customerNo) && o.type != null && o.type.startsWith("creditcard")) {
					list.put(new JSONObject().put("id", String.valueOf(o.id)).put("creditCardNo", PayHost.mask(o.phone))
							.put("paybackAmount", PayHost.yuan(o.amount)).put("createTime", o.time).put("status", o.status));
				}
			}
			return new JSONObject().put("paybackList", list);
		}
		if ("notice/getbulletinlist".equals(path)) {
			return new JSONObject().put("bulletinList", new JSONArray());
		}
		if ("mc/queryMsgs".equals(path)) {
			return new JSONObject().put("code", "00").put("msg", "SUCCESS").put("content", new JSONArray());
		}
		return err("E404", "not served by the stand-in host: " + path);
	}

	private static String merchantNo(PayHost.Account a) {
		return "898" + a.customerNo.substring(a.customerNo.length() - 12);
	}

	static JSONObject err(String code, String msg) throws Exception {
		return new JSONObject().put("errCode", code).put("errMsg", msg);
	}

	private static void parse(String s, Map<String, String> into) throws Exception {
		if (s == null || s.length() == 0) {
			return;
		}
		for (String kv : s.split("&")) {
			int eq = kv.indexOf('=');
			if (eq > 0) {
				into.put(URLDecoder.decode(kv.substring(0, eq), "UTF-8"), URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
			}
		}
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) != -1) {
			bos.write(buf, 0, n);
		}
		return bos.toByteArray();
	}
}
