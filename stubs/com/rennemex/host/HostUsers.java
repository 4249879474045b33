/*
 * Stand-in for the payment host (part of PayHost, served by HostHttp): the services of the login,
 * registration, password and user name screens of both editions, the update check, the message
 * center, the gesture lock and the phone a merchant logs in on. Both editions read some of the
 * same paths with different envelopes (returnCode "0000", success "true", code "00"), so those
 * answers carry all of them.
 */
package com.rennemex.host;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class HostUsers {

	/** The message groups of the two message centers. */
	private static final String[] GROUPS = { "TRADE_CALL", "IS_JSTE", "LC_XMS", "LS_XMS", "BROAD_CALL", "CUS_ACT", "IS_XYK" };

	private HostUsers() {
	}

	/** A success in every envelope the two editions read, with the given name, value pairs. */
	static JSONObject done(Object... kv) throws Exception {
		JSONObject o = HostHttp.json(kv);
		return o.put("success", "true").put("code", "00").put("msg", "SUCCESS").put("returnCode", "0000")
				.put("returnMsg", "SUCCESS");
	}

	/** A refusal in every envelope (returnCode as the KDBib screens tell the refusals apart). */
	static JSONObject refused(String returnCode, String reason) throws Exception {
		return HostHttp.json("success", "false", "reason", reason, "code", "01", "msg", reason, "returnCode", returnCode,
				"returnMsg", reason);
	}

	static void routes(final HostHttp http, final PayHost host) {
		// ---- login
		// each merchant of the phone (they share its password); the app picks one of several and
		// logs in with it again (loginMultiple.json), naming it by cn and name (two visitors share a cn)
		http.open("loginNew.json", c -> {
			List<PayHost.Account> all = host.merchants(c.get("username"));
			if (all.isEmpty()) {
				return HostHttp.json("code", "10", "msg", "user not registered");
			}
			if (!all.get(0).passwordIs(c.get("password"))) {
				return HostHttp.json("code", "11", "msg", "wrong password");
			}
			JSONArray list = new JSONArray();
			for (PayHost.Account a : all) {
				list.put(login(host, a));
			}
			return HostHttp.json("code", "0000", "msg", "SUCCESS", "object", list);
		});
		http.open("loginMultiple.json", c -> {
			for (PayHost.Account a : host.merchants(c.get("userName"))) {
				if (HostAccounts.customerNo(a).equals(c.get("customerNo")) && HostAccounts.name(a).equals(c.get("customerName"))) {
					return login(host, a);
				}
			}
			return HostHttp.json("resultCode", "10", "resultMsg", "no such merchant for this user");
		});

		// ---- registration (both editions: mes/register/...)
		http.open("register/regSendIdencode", c -> {
			if (!c.has("phone")) {
				return refused("0001", "no phone number");
			}
			http.sendCode(c.get("phone"));
			return done();
		});
		HostHttp.Route save = c -> {
			String phone = c.get("phone");
			if (!http.codeIs(phone, c.get("yzcode"))) {
				return refused("0002", "wrong code");
			}
			if (!host.merchants(phone).isEmpty()) {
				return refused("0003", "phone number already registered");
			}
			PayHost.Account a = host.register(HostHttp.json("phone", phone, "loginPwd", c.get("passWord")));
			host.smsCodes.remove(phone);
			return "register/saveUserAndLogin".equals(c.path) ? done("object", login(host, a)) : done();
		};
		http.open("register/saveUser", save);
		http.open("register/saveUserAndLogin", save);

		// ---- find the password (customerapp/)
		http.open("regSendIdencode", c -> {
			if (host.merchants(c.get("phone")).isEmpty()) {
				return refused("0001", "phone number not registered");
			}
			http.sendCode(c.get("phone"));
			return done();
		});
		HostHttp.Route next = c -> {
			List<PayHost.Account> all = host.merchants(c.get("phone"));
			if (all.isEmpty()) {
				return refused("0001", "phone number not registered");
			}
			if (!http.codeIs(c.get("phone"), c.get("yzcode"))) {
				return refused("0002", "wrong code");
			}
			JSONArray list = new JSONArray();
			for (PayHost.Account a : all) {
				list.put(HostHttp.json("customerNo", a.customerNo, "fullName", HostAccounts.name(a), "isPerson", a.isPerson));
			}
			return done("object", list);
		};
		http.open("getpasswordNext", next);
		http.open("getpasswordNextNew", next);
		HostHttp.Route setPassword = c -> {
			PayHost.Account a = host.accountByCustomer(c.get("customerNo"));
			if (a == null || !a.phone.equals(c.get("phone"))) {
				return HostHttp.json("returnCode", "0001", "returnMsg", "no such merchant for this phone");
			}
			if (c.q.containsKey("confirmPassword") && !c.get("confirmPassword").equals(c.get("password"))) {
				return HostHttp.json("returnCode", "0004", "returnMsg", "the passwords differ");
			}
			if ("N".equals(a.isPerson)
					&& (!matches(a.idNo, c.get("customerIdentityNo")) || !matches(a.bankCardNo, c.get("bankCardNo")))) {
				return HostHttp.json("returnCode", "0001", "returnMsg", "ID number or settlement card does not match");
			}
			host.setPassword(a.phone, c.get("password").toLowerCase());
			return HostHttp.json("returnCode", "0000", "returnMsg", "SUCCESS");
		};
		http.open("setPassword", setPassword);
		http.open("setPasswordNew", setPassword);

		// ---- the gesture lock (fp-app/): the login password checked, the lock switched (Y/N)
		http.merchant("user/passwordCheck", c -> c.get("password").equalsIgnoreCase(c.account.pwHash) ? done()
				: refused("0001", "wrong password"));
		// The Y or N value is only checked here and never stored, so the lock's state is not
		// remembered between calls.
		http.merchant("user/setGesture", c -> c.get("isGesture").matches("[YN]") ? done()
				: refused("0001", "isGesture is Y or N"));
		// ---- the phone a merchant logged in on (mes/), kept with the device information of message 0044
		http.merchant("devmanager/updateDevOwner", c -> {
			host.deviceInfo.put(c.get("devId"), new JSONObject(c.q).put("customerNo", c.account.customerNo));
			return done();
		});

		// ---- find the user name (customerapp/): a check key follows the steps
		final Map<String, Object[]> checks = new HashMap<String, Object[]>();
		http.open("findusernamestep1", c -> {
			List<PayHost.Account> found = new ArrayList<PayHost.Account>();
			for (PayHost.Account a : host.accounts.values()) {
				if (c.get("legalPerson").equals(a.accountName) && c.get("customerIdentityNo").equalsIgnoreCase(a.idNo)
						&& c.get("bankAccountNo").equals(a.bankCardNo)) {
					found.add(a);
				}
			}
			PayHost.Account one = null;
			for (PayHost.Account a : found) {
				PayHost.Terminal t = host.terminalsBySn.get(c.get("posSn"));
				if (c.has("posSn") ? t != null && t.customerNo.equals(a.customerNo) : a.customerNo.equals(c.get("customerNo"))) {
					one = a;
				}
			}
			if (one == null) {
				return found.size() > 1 && !c.has("posSn") ? HostHttp.json("returnKey", "MULT", "returnMsg", "")
						: HostHttp.json("returnKey", "FALSE", "returnMsg", "no merchant matches these details");
			}
			String key = host.randomHex(8);
			checks.put(key, new Object[] { one, null, Boolean.FALSE });
			return HostHttp.json("returnKey", "TRUE", "returnMsg", key);
		});
		http.open("findusernamestep2", c -> {
			Object[] check = checks.get(c.get("checkKey"));
			if (check == null || !c.has("tel")) {
				return HostHttp.json("returnKey", "FALSE", "returnMsg", "start again from the first step");
			}
			check[1] = c.get("tel");
			http.sendCode(c.get("tel"));
			return HostHttp.json("returnKey", "TRUE", "returnMsg", "SUCCESS");
		});
		http.open("findusernamestep3", c -> {
			Object[] check = checks.get(c.get("checkKey"));
			if (check == null || !c.get("tel").equals(check[1]) || !http.codeIs(c.get("tel"), c.get("code"))) {
				return HostHttp.json("returnKey", "FALSE", "returnMsg", "wrong code");
			}
			check[2] = Boolean.TRUE;
			return HostHttp.json("returnKey", "TRUE", "returnMsg", "SUCCESS");
		});
		http.open("findusernamestep4", c -> {
			Object[] check = checks.get(c.get("checkKey"));
			if (check == null || !Boolean.TRUE.equals(check[2]) || !c.has("password")) {
				return HostHttp.json("returnKey", "FALSE", "returnMsg", "start again from the first step");
			}
			host.setPassword(((PayHost.Account) check[0]).phone, c.get("password").toLowerCase());
			checks.remove(c.get("checkKey"));
			return HostHttp.json("returnKey", "TRUE", "returnMsg", "SUCCESS");
		});

		// ---- the update check: the key proves the answer is to this request
		http.open("res/update", c -> {
			String type = "N";
			if (host.latestAppVersion != null && newer(host.latestAppVersion, c.get("appVer"))) {
				type = host.forceUpdate ? "F" : "O";
			}
			return HostHttp.json("success", "true", "key", xorKey(c.get("key")), "appUpdateType", type,
					"appNewVer", "N".equals(type) ? c.get("appVer") : host.latestAppVersion,
					"appUpdateContent", "N".equals(type) ? "" : "version " + host.latestAppVersion,
					"appUpdateURL", "N".equals(type) ? "" : host.httpBase() + "res/app-" + host.latestAppVersion + ".apk",
					"appMD5", "N".equals(type) ? "" : PayHost.md5(host.latestAppVersion));
		});

		// ---- message center: a TRADE_CALL message per consume, an IS_XYK one per repayment
		http.merchant("mc/countUnread", c -> {
			int n = 0;
			for (String g : GROUPS) {
				n += unread(host, c.account, g);
			}
			return HostHttp.json("code", "0000", "msg", "SUCCESS", "content", String.valueOf(n), "isSend", "N");
		});
		http.merchant("mc/countGroupUnread", c -> {
			JSONArray list = new JSONArray();
			for (String g : GROUPS) {
				List<JSONObject> msgs = messages(host, c.account, g, 0);
				list.put(HostHttp.json("msgGroup", g, "num", String.valueOf(unread(host, c.account, g)), "dateTime",
						msgs.isEmpty() ? PayHost.now() : msgs.get(msgs.size() - 1).getString("createTime")));
			}
			return HostHttp.json("code", "0000", "msg", "SUCCESS", "content", list);
		});
		http.merchant("mc/queryMsgs", c -> {
			long from = c.has("begin_msg_id") ? Long.parseLong(c.get("begin_msg_id")) : 0;
			return HostHttp.json("code", "0000", "msg", "SUCCESS", "content",
					new JSONArray(messages(host, c.account, c.get("msg_group"), from)));
		});
		HostHttp.Route mark = c -> {
			List<JSONObject> msgs = messages(host, c.account, c.get("msg_group"), 0);
			long last = msgs.isEmpty() ? 0 : msgs.get(msgs.size() - 1).getLong("id");
			(c.path.endsWith("emptyMsgs") ? c.account.emptiedUpTo : c.account.readUpTo).put(c.get("msg_group"), last);
			c.account.readUpTo.put(c.get("msg_group"), last);
			return HostHttp.json("code", "0000", "msg", "SUCCESS");
		};
		http.merchant("mc/readMsg", c -> {
			c.account.readIds.add(Long.parseLong(c.has("msg_id") ? c.get("msg_id") : "0"));
			return HostHttp.json("code", "0000", "msg", "SUCCESS");
		});
		http.merchant("mc/readGroup", mark);
		http.merchant("mc/emptyMsgs", mark);
		HostHttp.Route ok = c -> HostHttp.json("code", "0000", "msg", "SUCCESS");
		http.merchant("mc/register", ok);
		http.merchant("mc/unregister", ok);
		http.merchant("product/getThatSendMessage", c -> HostHttp.json("code", "0000", "msg", "SUCCESS", "isSend", "N"));
	}

	/** The login answer of a new session of the account. */
	static JSONObject login(PayHost host, PayHost.Account a) throws Exception {
		PayHost.Session s = host.newSession(a);
		return HostHttp.json("resultCode", "00", "resultMsg", "SUCCESS", "cn", HostAccounts.customerNo(a), "customerName",
				HostAccounts.name(a), "oc", s.operatorCode, "ot", HostAccounts.operatorType(a), "ct", HostAccounts.customerType(a),
				"mk", s.macKey, "pk", s.pinKey, "lk", s.loginKey, "isPerson", a.isPerson, "userName", a.phone, "isRegister",
				"Y", "shno", HostHttp.merchantNo(a), "mcc", "5411", "ca", a.accountName == null ? "" : a.accountName);
	}

	/** The recorded value is empty or equals the given one. */
	private static boolean matches(String recorded, String given) {
		return recorded == null || recorded.length() == 0 || recorded.equalsIgnoreCase(given);
	}

	/** Dotted version a is newer than b. */
	static boolean newer(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int p = i < x.length ? number(x[i]) : 0, q = i < y.length ? number(y[i]) : 0;
			if (p != q) {
				return p > q;
			}
		}
		return false;
	}

	private static int number(String s) {
		String d = s.replaceAll("[^0-9]", "");
		return d.length() == 0 ? 0 : Integer.parseInt(d);
	}

	/**
	 * The XOR of the key's bytes in 8-byte blocks, as upper-case hex, the key read two characters
	 * a byte as hex digits (a character that is no hex digit counts as 0; an odd count gets a leading
	 * "0"): what the app computes from the key it sent.
	 */
	static String xorKey(String key) {
		if (key.length() % 2 != 0) {
			key = "0" + key;
		}
		byte[] x = new byte[8];
		for (int i = 0; i < key.length() / 2; i++) {
			int hi = Math.max(0, Character.digit(key.charAt(2 * i), 16));
			int lo = Math.max(0, Character.digit(key.charAt(2 * i + 1), 16));
			x[i % 8] ^= (byte) (hi << 4 | lo);
		}
		return HostIso8583.hex(x);
	}

	/** The messages of a group, ids above from, that were not emptied, oldest first. */
	static List<JSONObject> messages(PayHost host, PayHost.Account a, String group, long from) throws Exception {
		java.util.TreeMap<Long, String[]> found = new java.util.TreeMap<Long, String[]>();
		for (PayHost.Order o : host.orders) {
			if (!a.customerNo.equals(host.merchantOf(o))) {
				continue;
			}
			if ("TRADE_CALL".equals(group) && o.rrn != null && o.pan != null && !String.valueOf(o.type).startsWith("creditcard")
					&& !"recharge".equals(o.type) && !"kc".equals(o.type)) {
				found.put(o.id, new String[] { "Consume", "Card " + PayHost.mask(o.pan) + " paid " + PayHost.yuan(o.amount)
						+ ("3".equals(o.status) ? ", voided" : ""), o.time });
			} else if ("IS_XYK".equals(group) && "creditcard".equals(o.type)) {
				found.put(o.id, new String[] { "Repayment", "Credit card " + PayHost.mask(o.phone) + " repaid "
						+ PayHost.yuan(o.amount), o.time });
			}
		}
		for (JSONObject m : a.filedMessages) {
			if (m.getString("msgGroup").equals(group)) {
				found.put(m.getLong("id"), new String[] { m.getString("title"), m.getString("content"), m.getString("createTime") });
			}
		}
		List<JSONObject> out = new ArrayList<JSONObject>();
		Long emptied = a.emptiedUpTo.get(group);
		Long read = a.readUpTo.get(group);
		for (Map.Entry<Long, String[]> e : found.entrySet()) {
			long id = e.getKey();
			if (id <= from || emptied != null && id <= emptied) {
				continue;
			}
			String[] m = e.getValue();
			out.add(HostHttp.json("id", id, "userNo", a.customerNo, "msgGroup", group, "title", m[0], "contentTxt", m[1],
					"summary", m[1], "content", m[1], "sendTime", m[2], "createTime", m[2], "userRead",
					read != null && id <= read || a.readIds.contains(id) ? 1 : 0));
		}
		return out;
	}

	private static int unread(PayHost host, PayHost.Account a, String group) throws Exception {
		int n = 0;
		for (JSONObject m : messages(host, a, group, 0)) {
			n += m.getInt("userRead") == 0 ? 1 : 0;
		}
		return n;
	}
}
