/*
 * Stand-in for the payment host (part of PayHost): the JSON services under the LEFU_* bases
 * (mes/, customerapp/, mobilelr/, customerAppService/ ...), served on the host's address. A path is matched
 * without its base, through route tables (this file: the first services; HostUsers: login,
 * registration, passwords, messages; HostAccounts: real name, settlement and credit cards, the
 * merchant's pages; HostPay: readers, fees and the M188 trade; HostMe: the merchant edition's own
 * services). The parameters come from the query, the form body or a multipart body. The answers are built from PayHost's store; a path it does not
 * serve gets {"errCode":"E404","errMsg":...}, which the app's parsers report as a business error.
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class HostHttp implements HttpHandler {

	private static final String[] BASES = { "mes/", "customerapp/", "mobilelr/", "customerAppService/",
			"wxcustfront/", "jp-communication/", "fp-plug/", "fp-app/" };

	/** One service: its answer (a JSONObject, a text or bytes) to a request. */
	interface Route {
		Object answer(Call c) throws Exception;
	}

	/** A request: its parameters, file parts and the merchant it comes from (null when none). */
	static final class Call {
		String base, path;
		final Map<String, String> q = new LinkedHashMap<String, String>();
		final Map<String, byte[]> files = new HashMap<String, byte[]>();
		PayHost.Session session;
		PayHost.Account account;

		/** The parameter, "" when absent. */
		String get(String name) {
			String v = q.get(name);
			return v == null ? "" : v;
		}

		boolean has(String name) {
			return get(name).length() > 0;
		}
	}

	private final PayHost host;
	private final HttpServer server;
	private final Map<String, Route> open = new HashMap<String, Route>();
	private final Map<String, Route> forMerchant = new HashMap<String, Route>();
	private final Map<String, Object> refusals = new HashMap<String, Object>();

	HostHttp(PayHost host, int port) throws IOException {
		this.host = host;
		try {
			routes();
			HostUsers.routes(this, host);
			HostAccounts.routes(this, host);
			HostPay.routes(this, host);
			HostMePay.routes(this, host);
			HostMe.routes(this, host);
			HostMePay.routes(this, host);
		} catch (Exception e) {
			throw new IOException(e);
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(host.address()), port), 0);
		server.createContext("/", this);
		server.start();
	}

	int port() {
		return server.getAddress().getPort();
	}

	void stop() {
		server.stop(0);
	}

	/** A service that anyone may call. A path may name its base ("mes/x") where two bases differ. */
	void open(String path, Route r) {
		open.put(path, r);
	}

	/** A service of a logged-in merchant (loginKey, lk or customerNo); without one it answers E01. */
	void merchant(String path, Route r) {
		forMerchant.put(path, r);
	}

	/** Likewise, answering refusal when no merchant is logged in. */
	void merchant(String path, Object refusal, Route r) {
		forMerchant.put(path, r);
		refusals.put(path, refusal);
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		byte[] out;
		int status = 200;
		try {
			Call c = new Call();
			String path = ex.getRequestURI().getPath().replaceAll("/+", "/");
			if (path.startsWith("/")) {
				path = path.substring(1);
			}
			c.base = "";
			for (String b : BASES) {
				if (path.startsWith(b)) {
					c.base = b;
					path = path.substring(b.length());
					break;
				}
			}
			c.path = path;
			parse(ex.getRequestURI().getRawQuery(), c.q);
			byte[] body = read(ex.getRequestBody());
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.startsWith("multipart/")) {
				multipart(body, type, c);
			} else {
				parse(new String(body, PayHost.UTF8), c.q);
			}
			String loginKey = ex.getRequestHeaders().getFirst("loginKey");
			String cookie = ex.getRequestHeaders().getFirst("Cookie");
			if (loginKey == null && cookie != null && cookie.toUpperCase().contains("LOGINKEY=")) {
				loginKey = cookie.substring(cookie.toUpperCase().indexOf("LOGINKEY=") + 9).split(";")[0].trim();
			}
			Object answer;
			synchronized (host) {
				record(c);
				for (String k : new String[] { "loginKey", "lefutongLoginKey", "lk" }) {
					if (c.session == null) {
						c.session = host.sessions.get(c.q.get(k));
					}
				}
				if (c.session == null && loginKey != null) {
					c.session = host.sessions.get(loginKey);
				}
				c.account = c.session != null ? c.session.account : host.accountByCustomer(c.q.get("customerNo"));
				if (c.account == null) {
					c.account = host.accountByCustomer(c.q.get("user_no"));
				}
				answer = answer(c);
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

	private void record(Call c) {
		List<Map<String, String>> list = host.requests.get(c.path);
		if (list == null) {
			list = new ArrayList<Map<String, String>>();
			host.requests.put(c.path, list);
		}
		list.add(new LinkedHashMap<String, String>(c.q));
	}

	private Object answer(Call c) throws Exception {
		Route r = open.get(c.base + c.path);
		if (r == null) {
			r = open.get(c.path);
		}
		if (r != null) {
			return r.answer(c);
		}
		String key = forMerchant.containsKey(c.base + c.path) ? c.base + c.path : c.path;
		r = forMerchant.get(key);
		if (r == null) {
			return err("E404", "not served by the stand-in host: " + c.base + c.path);
		}
		if (c.account == null) {
			return refusals.containsKey(key) ? refusals.get(key) : err("E01", "not logged in");
		}
		return r.answer(c);
	}

	// ------------------------------------------------------------------ the first services

	private void routes() throws Exception {
		open("getCustomerByUsername", c -> {
			JSONObject out = new JSONObject();
			for (PayHost.Account a : host.merchants(c.get("username"))) {
				out.put(a.customerNo, new JSONObject().put("fullName", a.shopName).put("shno", merchantNo(a))
						.put("ptl", "0").put("bf", "0").put("mcc", "5411"));
			}
			return out;
		});
		open("login.json", c -> {
			PayHost.Account a = host.merchant(c.get("username"), c.get("customerNo"));
			if (a == null) {
				return new JSONObject().put("resultCode", "10").put("resultMsg", "user not registered");
			}
			if (!a.passwordIs(c.get("password"))) {
				return new JSONObject().put("resultCode", "11").put("resultMsg", "wrong password");
			}
			PayHost.Session s = host.newSession(a);
			return new JSONObject().put("resultCode", "00").put("resultMsg", "SUCCESS")
					.put("cn", HostAccounts.customerNo(a)).put("oc", s.operatorCode).put("ot", HostAccounts.operatorType(a))
					.put("mk", s.macKey).put("ilk", s.loginKey).put("llk", s.lefuTongLoginKey).put("userName", a.phone);
		});
		Route validCard = c -> {
			String[] bank = HostData.bank(c.get("cardNo"));
			boolean known = bank[1].length() > 0;
			return new JSONObject().put("code", "00").put("resultCode", known ? "00" : "01")
					.put("msg", known ? bank[1] : "card not supported");
		};
		open("validCreditCardNew", validCard);
		open("verifycode", c -> {
			String phone = c.get("phone");
			if (phone.length() == 0) {
				return new JSONObject().put("success", "false").put("reason", "no phone number");
			}
			return new JSONObject().put("success", "true").put("data", sendCode(phone));
		});
		open("checkCity/findCitysByCode", c -> new JSONObject().put("success", "true")
				.put("data", HostData.cities(c.get("provinceCode"))));
		open("bankcard/bankAutoComplete", c -> {
			JSONArray data = new JSONArray();
			JSONArray found = HostData.branches("", c.get("bankCode"));
			for (int i = 0; i < found.length(); i++) {
				String name = found.getJSONArray(i).getString(1);
				if (name.toLowerCase().contains(c.get("bankName").toLowerCase())
						|| c.has("areaCode") && found.getJSONArray(i).getString(0).contains(c.get("areaCode"))) {
					String code = found.getJSONArray(i).getString(0);
					data.put(new JSONObject().put("cnapsNo", code).put("bankName", name).put("clearNo", HostData.clearing(code)));
				}
			}
			return new JSONObject().put("success", "true").put("data", data);
		});
		open("register/submitRegister", c -> {
			String phone = c.get("phone");
			if (phone.length() == 0 || !host.merchants(phone).isEmpty()) {
				return new JSONObject().put("success", "false").put("reason",
						phone.length() == 0 ? "no phone number" : "phone number already registered");
			}
			host.register(new JSONObject(c.q));
			return new JSONObject().put("success", "true");
		});
		merchant("logout.json", c -> {
			if (c.session != null) {
				host.sessions.remove(c.session.loginKey);
				host.sessions.remove(c.session.lefuTongLoginKey);
			}
			return new JSONObject().put("msg", "SUCCESS");
		});
		merchant("user/resetpassword", c -> {
			// both change screens send the MD5 of the old and the new password
			if (!c.get("oldPassword").equalsIgnoreCase(c.account.pwHash)) {
				return err("11", "wrong password");
			}
			host.setPassword(c.account.phone, c.get("newPassword").toLowerCase());
			return new JSONObject().put("msg", "SUCCESS");
		});
		open("machineBind/bindding", c -> {
			// the merchant edition's bind screen names the merchant by merchantCode alone
			PayHost.Account a = c.account != null ? c.account : host.accountByCustomer(c.get("merchantCode"));
			if (a == null) {
				return err("E01", "not logged in");
			}
			PayHost.Terminal t = host.terminalsBySn.get(c.get("sn"));
			if (t != null && !t.customerNo.equals(a.customerNo)) {
				return new JSONObject().put("success", "false").put("code", "06")
						.put("reason", "device bound to another merchant");
			}
			if (t == null) {
				host.bind(a, c.get("sn"));
			}
			return new JSONObject().put("success", "true").put("isActivitySn", "N").put("code", "00").put("msg", "SUCCESS");
		});
		merchant("pos/getshopposinfo", c -> {
			JSONArray list = new JSONArray();
			for (PayHost.Terminal t : host.terminalsBySn.values()) {
				if (t.customerNo.equals(c.account.customerNo)) {
					list.put(new JSONObject().put("posId", t.id).put("posSn", t.sn).put("type", "MPOS")
							.put("bindPhoneNo", c.account.phone));
				}
			}
			return new JSONObject().put("posList", list);
		});
		Route orders = c -> {
			PayHost.Account a = c.account;
			long before = c.has("orderId") ? Long.parseLong(c.get("orderId")) : Long.MAX_VALUE;
			int length = c.has("length") ? Integer.parseInt(c.get("length")) : 10;
			JSONArray list = new JSONArray();
			long sum = 0;
			int count = 0;
			for (int i = host.orders.size() - 1; i >= 0; i--) {
				PayHost.Order o = host.orders.get(i);
				if (!a.customerNo.equals(host.merchantOf(o)) || o.rrn == null) {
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
			if ("order/getorderlist".equals(c.path)) {
				return new JSONObject().put("orderList", list);
			}
			return new JSONObject().put("customerShortName", a.shopName).put("customerNo", a.customerNo)
					.put("unsettledAmount", PayHost.yuan(sum)).put("transAmount", PayHost.yuan(sum))
					.put("transNum", String.valueOf(count)).put("settleInfo", "T+1").put("settleDate", "")
					.put("totalAmount", PayHost.yuan(sum)).put("lsyFeeAmount", "0.00").put("orderList", list);
		};
		merchant("order/getorderlist", orders);
		merchant("user/getindexinfo", orders);
		Route order = c -> {
			PayHost.Order o = host.orderByNo(c.get("externalId"));
			if (o == null || !c.account.customerNo.equals(host.merchantOf(o))) {
				return "order/getsignpic".equals(c.path) ? "E25" : err("25", "no such order");
			}
			if ("order/getsignpic".equals(c.path)) {
				return o.signPic == null ? "E26" : HostIso8583.unhex(o.signPic);
			}
			if ("order/setsignpic".equals(c.path)) {
				if (c.has("signPic")) {
					o.signPic = c.get("signPic");
					o.signStatus = "1";
				}
				return new JSONObject().put("msg", "SUCCESS");
			}
			return new JSONObject().put("amount", PayHost.yuan(o.amount)).put("pan", PayHost.mask(o.pan))
					.put("createTime", o.time).put("status", o.status).put("customerNo", c.account.customerNo)
					.put("transType", o.type).put("issuer", HostData.bank(o.pan)[1]).put("posCati", o.terminalId)
					.put("posBatch", o.batchNo).put("cardType", HostData.bank(o.pan)[2]).put("externalId", o.orderNo)
					.put("customerOrderCode", o.orderNo).put("posRequestId", o.trace == null ? "" : o.trace)
					.put("creditStatus", "0").put("haveSignPic", String.valueOf(o.signPic != null))
					.put("uploadSignPicType", "0").put("customerFee", "0.00").put("responseCode", "00")
					.put("responseMessage", "SUCCESS").put("authorizationCode", o.authCode);
		};
		merchant("order/getorderinfo", order);
		merchant("order/getsignpic", order);
		merchant("order/setsignpic", order);
		merchant("settle/getsettleaccountinfolist", c -> {
			JSONArray list = new JSONArray();
			if (c.account.bankCardNo != null && c.account.bankCardNo.length() > 0) {
				list.put(new JSONObject().put("bankAccountNo", PayHost.mask(c.account.bankCardNo))
						.put("openBankName", HostData.bank(c.account.bankCardNo)[1]).put("priority", "1"));
			}
			return new JSONObject().put("settleAccountList", list);
		});
		merchant("settle/getsettlebilllist", c -> new JSONObject().put("settleList", new JSONArray()));
		merchant("payback/paybacklist", c -> {
			JSONArray list = new JSONArray();
			for (PayHost.Order o : host.orders) {
				if (c.account.customerNo.equals(host.merchantOf(o)) && o.type != null && o.type.startsWith("creditcard")) {
					list.put(new JSONObject().put("id", String.valueOf(o.id)).put("creditCardNo", PayHost.mask(o.phone))
							.put("paybackAmount", PayHost.yuan(o.amount)).put("createTime", o.time).put("status", o.status));
				}
			}
			return new JSONObject().put("paybackList", list);
		});
		merchant("notice/getbulletinlist", c -> new JSONObject().put("bulletinList", new JSONArray()));
	}

	/** A new SMS code for the phone, kept for the checks that follow (and PayHost.smsCode). */
	String sendCode(String phone) {
		String code = String.format("%06d", Math.abs(host.randomHex(4).hashCode()) % 1000000);
		host.smsCodes.put(phone, code);
		return code;
	}

	/** The code is the last one sent to the phone. */
	boolean codeIs(String phone, String code) {
		String sent = host.smsCodes.get(phone);
		return sent != null && sent.equals(code);
	}

	static String merchantNo(PayHost.Account a) {
		return "898" + a.customerNo.substring(a.customerNo.length() - 12);
	}

	static JSONObject err(String code, String msg) throws Exception {
		return new JSONObject().put("errCode", code).put("errMsg", msg);
	}

	/** A JSON object of name, value pairs. */
	static JSONObject json(Object... kv) throws Exception {
		JSONObject o = new JSONObject();
		for (int i = 0; i < kv.length; i += 2) {
			o.put((String) kv[i], kv[i + 1]);
		}
		return o;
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

	/** multipart/form-data: text parts become parameters, file parts files (and "<file name>:<bytes>" parameters). */
	private static void multipart(byte[] body, String type, Call c) throws Exception {
		String boundary = type.substring(type.indexOf("boundary=") + 9).replace("\"", "").split(";")[0].trim();
		String all = new String(body, PayHost.LATIN1);
		String sep = "--" + boundary;
		int at = all.indexOf(sep);
		while (at >= 0) {
			int start = at + sep.length();
			if (all.startsWith("--", start)) {
				break;
			}
			int next = all.indexOf(sep, start);
			if (next < 0) {
				break;
			}
			String part = all.substring(start, next);
			int headEnd = part.indexOf("\r\n\r\n");
			if (headEnd >= 0) {
				String head = part.substring(0, headEnd);
				String data = part.substring(headEnd + 4);
				if (data.endsWith("\r\n")) {
					data = data.substring(0, data.length() - 2);
				}
				String name = attribute(head, "name");
				String fileName = attribute(head, "filename");
				if (name != null && fileName != null) {
					byte[] bytes = data.getBytes(PayHost.LATIN1);
					c.files.put(name, bytes);
					c.q.put(name, fileName + ":" + bytes.length);
				} else if (name != null) {
					c.q.put(name, new String(data.getBytes(PayHost.LATIN1), PayHost.UTF8));
				}
			}
			at = next;
		}
	}

	private static String attribute(String head, String name) {
		int i = head.indexOf(" " + name + "=\"");
		if (i < 0) {
			i = head.indexOf(";" + name + "=\"");
		}
		if (i < 0) {
			return null;
		}
		int from = i + name.length() + 3;
		return head.substring(from, head.indexOf('"', from));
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
