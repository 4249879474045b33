/*
 * Stand-in for the payment host that the app talks to (the phone message socket at A.IP /
 * AppConfig2.IP and the JSON services under the LEFU_* bases), which can't be had. It listens on
 * the loopback only, on an address of its own (address(), 127.x.y.z: the Lsy port that the app
 * fixes is then this host's while another process's host holds it on another address):
 * PayHost.start(socketPort, httpPort) (0 picks a free port) from a test or from the app's start;
 * the addresses are pointed at it by the setting described in the README.
 *
 * Phone message (what MobileMsgPackager / LsyMobileMsgPackager send): bitmap byte, 4-digit message
 * type, then the fields of the bitmap (field 4 with a 2-byte BCD length, the others with 1 byte),
 * and a 16-byte MAC: MD5 of (the XOR of the 8-byte blocks after the bitmap, as hex + key). Before
 * login the key is cut from the time stamp that ends field 4; after login it is the session's MAC
 * key ("mk" of the login answer). Answer: BCD length, "code|value|...", MAC; a failed answer and
 * every answer before login end with a time stamp whose key signs it.
 *
 * Everything it answers is computed from the requests and kept in memory: accounts (register,
 * login), sessions, bound devices and their terminals and keys, card balances (a card not seen
 * before opens with OPENING_BALANCE), orders (consume, void, signature), credit card repayments and
 * phone top-ups. The ISO 8583 side is HostIso8583, the HTTP side HostHttp.
 */
package com.rennemex.host;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PayHost {

	/** The port that LsySocket always uses; served too when it is free. */
	public static final int PORT_LSY = 28005;
	/** Balance, in fen, of a card the host has not seen before. */
	public static final long OPENING_BALANCE = 1000000;

	static final Charset LATIN1 = Charset.forName("ISO-8859-1");
	static final Charset UTF8 = Charset.forName("UTF-8");

	private static PayHost running;

	private final List<ServerSocket> servers = new ArrayList<ServerSocket>();
	private HostHttp http;
	private final HostIso8583 iso = new HostIso8583(this);
	private final SecureRandom random = new SecureRandom();
	private final String address = "127." + random.nextInt(256) + "." + random.nextInt(256) + "." + (1 + random.nextInt(254));

	// ------------------------------------------------------------------ the store

	static final class Account {
		/**
		 * pwHash: the lower-case hex MD5 of the phone's password, which all its merchants share (the app
		 * sends some services the typed password, others its MD5); null while the phone has none.
		 * isPerson: "Y" registered in the app, "N" opened by the bank with a big POS (openMerchant).
		 */
		String phone, pwHash, customerNo, shopName, accountName, idNo, bankCardNo, bankCode, city;
		String isPerson = "Y", province, cityCode, branch, cnapsNo;
		byte[] headImg;
		/** The credit cards bound for repayment, by card number; the reader orders (posSale), newest last. */
		final Map<String, JSONObject> creditCards = new LinkedHashMap<String, JSONObject>();
		final List<JSONObject> posSales = new ArrayList<JSONObject>();
		/** Withdrawals (the cash screen) and settlement card changes, oldest first; messages read one by one. */
		final List<JSONObject> withdrawals = new ArrayList<JSONObject>(), cardChangeLog = new ArrayList<JSONObject>();
		final java.util.Set<Long> readIds = new java.util.HashSet<Long>();
		/** Messages filed by message(), besides those the orders make. */
		final List<JSONObject> filedMessages = new ArrayList<JSONObject>();
		/** The phone top-up (KC) account: opened, and the phone top-ups paid from it. */
		boolean kcOpen;
		final List<JSONObject> phoneCharges = new ArrayList<JSONObject>();
		/** Quick pay: opened, the payers' cards by payer phone and card number, the orders (newest last). */
		boolean fastPayOpen;
		final Map<String, Map<String, JSONObject>> fastCards = new HashMap<String, Map<String, JSONObject>>();
		final List<JSONObject> fastOrders = new ArrayList<JSONObject>();
		/** Card-to-card transfers made at this merchant, oldest first. */
		final List<JSONObject> transfers = new ArrayList<JSONObject>();
		/** The wealth product (fund/): signed, automatic buying, the buys and the sells (amounts in fen), oldest first. */
		boolean fundOpen;
		String fundAuto = "OFF";
		final List<JSONObject> fundBuys = new ArrayList<JSONObject>(), fundSells = new ArrayList<JSONObject>();
		/** The merchant's details as the perfect-information screen sent them, waiting for review; null when none. */
		Map<String, String> infoUnderReview;
		/** The ID number came with the reviewed details: no checked portrait for a face check (until option2). */
		boolean noPortrait;
		boolean identityDone;
		/** The rights (HostMe): a passed face check, credit card checks passed (stripe, chip), the last check's result. */
		boolean faceDone, ctAuth, icAuth;
		String cardCheck = "";
		/** The card changes of the debit card screen today (three a day). */
		int cardChanges;
		/** Unread, by message group: the id of the last message read, and of the last one emptied. */
		final Map<String, Long> readUpTo = new HashMap<String, Long>(), emptiedUpTo = new HashMap<String, Long>();

		/** The typed password is this account's. */
		boolean passwordIs(String typed) {
			return md5(typed).equals(pwHash);
		}
	}

	static final class Session {
		Account account;
		String loginKey, lefuTongLoginKey, macKey, pinKey, operatorCode;
	}

	static final class Terminal {
		/** uuid and posName: the reader's Bluetooth address and name, as the set-up screen reports them. */
		String sn, id, merchantId, customerNo, batchNo = "000001", uuid = "", posName = "";
		byte[] tmk, pik, mak;
		boolean signedIn;
	}

	static final class Order {
		long id;
		String orderNo, rrn, authCode, trace, batchNo, terminalId, pan, time, type, phone;
		String status = "1", signStatus = "0", signPic;
		long amount;
		/** The merchant, for the orders that no terminal carries (HTTP trades, top-ups). */
		String customerNo;
	}

	/** The merchants by customer number, oldest first; a phone (the user name) may hold several: merchants(phone). */
	final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
	final Map<String, Session> sessions = new HashMap<String, Session>();
	final Map<String, Terminal> terminalsBySn = new LinkedHashMap<String, Terminal>();
	final Map<String, Long> cards = new HashMap<String, Long>();
	final List<Order> orders = new ArrayList<Order>();
	final Map<String, String> smsCodes = new HashMap<String, String>();
	final Map<String, JSONObject> deviceInfo = new HashMap<String, JSONObject>();
	/** The models of the readers the host knows by SN (its terminal stock); others go by their name. */
	final Map<String, String> models = new HashMap<String, String>();
	/** The parameters of each HTTP request, by path (without the base), for received(path). */
	final Map<String, List<Map<String, String>>> requests = new HashMap<String, List<Map<String, String>>>();
	/** Risk cases of frozen merchants (mes/accountThaw), in the order they were opened. */
	final List<JSONObject> riskCases = new ArrayList<JSONObject>();
	/** The customer numbers whose limit raise application waits for review (HostMePay). */
	final java.util.Set<String> raiseLimitApplications = new java.util.HashSet<String>();
	String latestAppVersion;
	boolean forceUpdate;
	private long seq = 100000;

	// ------------------------------------------------------------------ start and stop

	/** Starts the host (or returns the one running). Port 0 takes a free port. */
	public static synchronized PayHost start(int socketPort, int httpPort) throws IOException {
		if (running != null) {
			return running;
		}
		PayHost h = new PayHost();
		h.listen(socketPort);
		try {
			h.listen(PORT_LSY);
		} catch (IOException busy) {
			// another process holds it: the deprecated LsySocket calls then fail as they would
		}
		h.http = new HostHttp(h, httpPort);
		running = h;
		return h;
	}

	public static synchronized void stopRunning() {
		if (running != null) {
			running.stop();
			running = null;
		}
	}

	public void stop() {
		for (ServerSocket s : servers) {
			try {
				s.close();
			} catch (IOException ignored) {
			}
		}
		http.stop();
	}

	public int socketPort() {
		return servers.get(0).getLocalPort();
	}

	public int httpPort() {
		return http.port();
	}

	/** The loopback address that the host listens on. */
	public String address() {
		return address;
	}

	/** "http://address:port/": the host part of every LEFU_* base. */
	public String httpBase() {
		return "http://" + address + ":" + httpPort() + "/";
	}

	private void listen(int port) throws IOException {
		final ServerSocket server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(InetAddress.getByName(address), port));
		servers.add(server);
		Thread t = new Thread("payhost-" + port) {
			public void run() {
				while (!server.isClosed()) {
					try {
						final Socket s = server.accept();
						new Thread("payhost-conn") {
							public void run() {
								serve(s);
							}
						}.start();
					} catch (IOException closed) {
						return;
					}
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}

	// ------------------------------------------------------------------ for the tests

	/** The parameters of each HTTP request that reached path (without its base), oldest first; a file part as "<file name>:<bytes>". */
	public synchronized List<Map<String, String>> received(String path) {
		List<Map<String, String>> got = requests.get(path);
		return got == null ? new ArrayList<Map<String, String>>() : new ArrayList<Map<String, String>>(got);
	}

	/** The last SMS code that any of the code services sent to this phone (null when none). */
	public synchronized String smsCode(String phone) {
		return smsCodes.get(phone);
	}

	/** The balance of a card in fen (OPENING_BALANCE for a card not seen yet). */
	public synchronized long balance(String pan) {
		Long b = cards.get(pan);
		return b == null ? OPENING_BALANCE : b;
	}

	/** "<type> <pan> <amount in fen> <trace>" of the last order (consume, repayment, top-up), null when none. */
	public synchronized String lastOrder() {
		if (orders.isEmpty()) {
			return null;
		}
		Order o = orders.get(orders.size() - 1);
		return o.type + " " + o.pan + " " + o.amount + " " + o.trace;
	}

	/** Freezes the merchant: opens a risk case waiting for its pictures; the case code. */
	public synchronized String freeze(String customerNo, String caption) throws Exception {
		JSONObject c = new JSONObject().put("code", "RC" + (++seq)).put("processInstanceId", "P" + seq)
				.put("customerNo", customerNo).put("accountStatus", "FROZEN").put("caseCreateTime", now())
				.put("caption", caption).put("needData", "ID card and shop pictures").put("needMinImage", "1")
				.put("needMaxImage", "3").put("custRiskStatus", "WAITAUDIT").put("process", new JSONArray());
		riskCases.add(c);
		return c.getString("code");
	}

	/** Files a message of the group (TRADE_CALL, IS_JSTE, LC_XMS, LS_XMS, BROAD_CALL, CUS_ACT, IS_XYK) for the merchant, unread. */
	public synchronized void message(String customerNo, String group, String title, String content) throws Exception {
		Account a = accountByCustomer(customerNo);
		if (a == null) {
			throw new IllegalArgumentException("no merchant " + customerNo);
		}
		a.filedMessages.add(new JSONObject().put("id", ++seq).put("msgGroup", group).put("title", title)
				.put("content", content).put("createTime", now()));
	}

	/**
	 * A settled consume of the merchant on its first terminal (a terminal "SIM-<customerNo>" is bound
	 * when it has none), as a card reader's consume makes it: the card pays, the order counts for
	 * withdrawal and files its TRADE_CALL message. Returns the order number.
	 */
	public synchronized String consume(String customerNo, String pan, long fen) {
		Account a = accountByCustomer(customerNo);
		if (a == null) {
			throw new IllegalArgumentException("no merchant " + customerNo);
		}
		Terminal t = null;
		for (Terminal each : terminalsBySn.values()) {
			t = t == null && each.customerNo.equals(customerNo) ? each : t;
		}
		if (t == null) {
			t = bind(a, "SIM-" + customerNo);
		}
		credit(pan, -fen);
		return newOrder(t, pan, fen, String.format("%06d", seq % 1000000), "000000", null).orderNo;
	}

	/** Takes a reader into the host's stock: the model of the reader with that SN. */
	public synchronized void stock(String sn, String model) {
		models.put(sn, model);
	}

	/**
	 * The bank opens a merchant with a big POS (isPerson "N") on the phone, with what it knows: the shop
	 * name and, where known, the holder's name, ID number and settlement card (empty when not). The
	 * merchant takes the phone's password; a phone without one gets it on finding the password. Its
	 * customer number.
	 */
	public synchronized String openMerchant(String phone, String shopName, String accountName, String idNo,
			String bankCardNo) throws Exception {
		List<Account> others = merchants(phone);
		Account a = register(new JSONObject().put("phone", phone).put("shopName", shopName).put("accountName", accountName)
				.put("idNo", idNo).put("bankCardNo", bankCardNo).put("bankCode", HostData.bank(bankCardNo)[0]));
		a.isPerson = "N";
		a.pwHash = others.isEmpty() ? null : others.get(0).pwHash;
		return a.customerNo;
	}

	/** The version that res/update offers (null: none newer), forced or optional. */
	public synchronized void setLatestAppVersion(String version, boolean force) {
		latestAppVersion = version;
		forceUpdate = force;
	}

	// ------------------------------------------------------------------ phone messages

	private static final class Request {
		int bitmap;
		String type;
		byte[][] fields = new byte[8][];
		Session session;
		boolean loggedIn;
		byte[] data;
		String suffix;
	}

	private void serve(Socket s) {
		try {
			s.setSoTimeout(30000);
			InputStream in = s.getInputStream();
			byte[] answer = answer(in);
			OutputStream os = s.getOutputStream();
			String len = answer.length < 9999 ? HostIso8583.pad(String.valueOf(answer.length), 4)
					: "9999" + HostIso8583.pad(String.valueOf(answer.length), 6);
			ByteArrayOutputStream frame = new ByteArrayOutputStream();
			frame.write(HostIso8583.unhex(len));
			frame.write(answer);
			os.write(frame.toByteArray());
			os.flush();
		} catch (Exception e) {
			// a broken request gets no answer; the client times out or sees the closed socket
		} finally {
			try {
				s.close();
			} catch (IOException ignored) {
			}
		}
	}

	private byte[] answer(InputStream stream) throws Exception {
		DataInputStream in = new DataInputStream(stream);
		ByteArrayOutputStream signed = new ByteArrayOutputStream();
		Request r = new Request();
		r.bitmap = in.readUnsignedByte();
		byte[] type = new byte[4];
		in.readFully(type);
		signed.write(type);
		r.type = new String(type, LATIN1);
		for (int f = 2; f <= 7; f++) {
			if ((r.bitmap & (0x80 >> (f - 1))) == 0) {
				continue;
			}
			byte[] lb = new byte[f == 4 ? 2 : 1];
			in.readFully(lb);
			signed.write(lb);
			int len = Integer.parseInt(HostIso8583.hex(lb));
			if (f == 6 && len == 0) {
				lb = new byte[2];
				in.readFully(lb);
				signed.write(lb);
				len = Integer.parseInt(HostIso8583.hex(lb));
			}
			r.fields[f] = new byte[len];
			in.readFully(r.fields[f]);
			signed.write(r.fields[f]);
		}
		byte[] mac = new byte[16];
		in.readFully(mac);
		String xor = xorHex(signed.toByteArray());
		String gotMac = HostIso8583.hex(mac);
		if (r.fields[3] != null) {
			synchronized (this) {
				r.session = sessions.get(new String(r.fields[3], LATIN1));
			}
			if (r.session == null) {
				return reply(r, "01", "login expired");
			}
			if (!md5Hex(xor + r.session.macKey).equalsIgnoreCase(gotMac)) {
				return reply(r, "02", "phone message MAC error");
			}
			r.loggedIn = true;
			r.data = r.fields[4];
		} else {
			String f4 = r.fields[4] == null ? "" : new String(r.fields[4], LATIN1);
			String[] parts = f4.split("\\|", -1);
			for (int back = 1; back <= 2 && back < parts.length && r.data == null; back++) {
				String ts = parts[parts.length - back];
				if (ts.length() >= 13 && md5Hex(xor + timeKey(ts)).equalsIgnoreCase(gotMac)) {
					int cut = f4.length();
					for (int i = 0; i < back; i++) {
						cut = f4.lastIndexOf('|', cut - 1);
					}
					r.data = f4.substring(0, cut).getBytes(LATIN1);
					r.suffix = f4.substring(cut + 1);
				}
			}
			if (r.data == null) {
				return reply(r, "02", "phone message MAC error");
			}
		}
		return business(r);
	}

	private byte[] business(Request r) throws Exception {
		String text = r.data == null ? "" : new String(r.data, UTF8);
		String[] p = text.split("\\|", -1);
		String t = r.type;
		if ("0003".equals(t) || "0010".equals(t) || "0021".equals(t) || "0027".equals(t) || "0032".equals(t)
				|| "0045".equals(t) || "0046".equals(t) || "0037".equals(t)
				|| ("0043".equals(t) && r.fields[3] == null)) {
			int before = orders.size();
			String answer = HostIso8583.hex(iso.handle(r.data, r.loggedIn ? r.session.account.customerNo : null));
			if ("0045".equals(t)) {
				synchronized (this) {
					// a purchase into the merchant's phone top-up (KC) account
					for (int i = before; i < orders.size(); i++) {
						orders.get(i).type = "kc";
					}
				}
			}
			return reply(r, "00", answer);
		}
		synchronized (this) {
			if ("0018".equals(t)) {
				String code = String.format("%06d", random.nextInt(1000000));
				smsCodes.put(text, code);
				return reply(r, "00", code);
			}
			if ("0019".equals(t)) {
				return register(r, new JSONObject(text));
			}
			if ("0039".equals(t)) {
				return login(r, p[0], p.length > 1 ? p[1] : "");
			}
			if ("0016".equals(t)) {
				return reply(r, "00", HostData.cities(text).toString());
			}
			if ("0017".equals(t)) {
				return reply(r, "00", HostData.branches(p[0], p.length > 1 ? p[1] : "").toString());
			}
			if ("0035".equals(t)) {
				Terminal term = terminalsBySn.get(p[0]);
				if (term == null) {
					return reply(r, "05", "device not bound");
				}
				if (term.tmk == null || "1".equals(p.length > 1 ? p[1] : "")) {
					term.tmk = randomKey();
					term.signedIn = false;
				}
				Account a = accountByCustomer(term.customerNo);
				return reply(r, "00", term.id, term.merchantId, a == null ? "" : a.accountName, masterKey(term));
			}
			if (!r.loggedIn) {
				return reply(r, "01", "login expired");
			}
			Account acc = r.session.account;
			if ("0040".equals(t)) {
				byte[] out = reply(r, "00");
				sessions.remove(r.session.loginKey);
				sessions.remove(r.session.lefuTongLoginKey);
				return out;
			}
			if ("0012".equals(t)) {
				return acc.passwordIs(text) ? reply(r, "00") : reply(r, "11", "wrong password");
			}
			if ("0020".equals(t)) {
				Terminal term = terminalsBySn.get(text);
				if (term != null && !term.customerNo.equals(acc.customerNo)) {
					return reply(r, "06", "device bound to another merchant");
				}
				if (term == null) {
					bind(acc, text);
				}
				return reply(r, "00");
			}
			if ("0004".equals(t) || "0059".equals(t)) {
				Terminal term = terminalsBySn.get(p[0]);
				if (term == null || !term.customerNo.equals(acc.customerNo)) {
					return reply(r, "05", "device not bound");
				}
				if (term.tmk == null || "1".equals(p.length > 1 ? p[1] : "")) {
					term.tmk = randomKey();
					term.signedIn = false;
				}
				return reply(r, "00", term.id, term.merchantId, masterKey(term));
			}
			if ("0044".equals(t)) {
				JSONObject dev = new JSONObject(text);
				deviceInfo.put(dev.optString("di"), dev);
				return reply(r, "00");
			}
			if ("0043".equals(t)) {
				JSONObject q = new JSONObject(text);
				JSONObject a = new JSONObject().put("aut", "0").put("anv", q.optString("av")).put("pv", q.optString("pv"));
				return reply(r, "00", a.toString());
			}
			Terminal term = terminalById(p[0]);
			if ("0005".equals(t) || "0009".equals(t) || "0006".equals(t)) {
				return orderList(r, t, p, acc);
			}
			if ("0022".equals(t)) {
				Order o = orderByNo(text);
				if (o == null || o.signPic == null) {
					return reply(r, "25", "no signature");
				}
				byte[] head = "00|".getBytes(LATIN1);
				byte[] pic = HostIso8583.unhex(o.signPic);
				byte[] body = new byte[head.length + pic.length];
				System.arraycopy(head, 0, body, 0, head.length);
				System.arraycopy(pic, 0, body, head.length, pic.length);
				return signed(body, r.session.macKey);
			}
			if ("0023".equals(t) || "0024".equals(t) || "0025".equals(t)) {
				return creditCards(r, t, p, acc);
			}
			if ("0028".equals(t)) {
				String[] bank = HostData.bank(p[0]);
				return reply(r, "00", p[0], bank[2], bank[0], bank[1]);
			}
			if ("0031".equals(t)) {
				Order o = new Order();
				o.id = ++seq;
				o.orderNo = "R" + o.id;
				o.phone = p[0];
				o.amount = Math.round(Double.parseDouble(p.length > 1 ? p[1] : "0") * 100);
				o.status = "0";
				o.type = "recharge";
				o.time = now();
				o.terminalId = "";
				orders.add(o);
				return reply(r, "00", "00", o.orderNo, yuan(o.amount));
			}
			if ("0033".equals(t)) {
				JSONArray list = new JSONArray();
				for (Order o : orders) {
					if (o.phone != null && term != null && term.id.equals(o.terminalId)) {
						list.put(new JSONObject().put("chargeStatus", o.status).put("phoneNo", o.phone)
								.put("createTime", o.time).put("rechargeAmount", yuan(o.amount)));
					}
				}
				return reply(r, "00", list.toString());
			}
			if ("0050".equals(t)) {
				Order o = new Order();
				o.id = ++seq;
				o.rrn = String.format("%012d", o.id);
				o.orderNo = "N" + o.id;
				o.time = now();
				o.type = "nfc";
				// a sale of the merchant's phone, on no terminal
				o.customerNo = acc.customerNo;
				o.pan = p[0];
				// NfcTrading sends the card number, then the amount in fen (12 digits).
				o.amount = p.length > 2 ? Long.parseLong(p[1]) : 0;
				if (o.amount > 0 && balance(o.pan) < o.amount) {
					return reply(r, "51", "insufficient funds");
				}
				credit(o.pan, -o.amount);
				orders.add(o);
				return reply(r, "00", o.rrn, new SimpleDateFormat("MMdd").format(new Date()),
						"9F2608" + md5Hex(text).substring(0, 16).toUpperCase());
			}
			if ("0051".equals(t)) {
				return reply(r, "00");
			}
		}
		return reply(r, "99", "message type " + t + " not served");
	}

	private byte[] register(Request r, JSONObject q) throws Exception {
		String phone = q.optString("phone");
		if (phone.length() == 0 || !merchants(phone).isEmpty()) {
			return reply(r, "08", phone.length() == 0 ? "no phone number" : "phone number already registered");
		}
		return reply(r, "00", register(q).customerNo);
	}

	/** A new account from the registration fields (phone, loginPwd, shopName, ...). */
	Account register(JSONObject q) {
		String phone = q.optString("phone");
		Account a = new Account();
		a.phone = phone;
		a.pwHash = md5(q.optString("loginPwd"));
		a.shopName = q.optString("shopName");
		a.accountName = q.optString("accountName");
		a.idNo = q.optString("idNo");
		a.bankCardNo = q.optString("bankCardNo");
		a.bankCode = q.optString("bankCode");
		a.city = q.optString("city");
		a.customerNo = String.format("8%014d", ++seq);
		accounts.put(a.customerNo, a);
		return a;
	}

	private byte[] login(Request r, String user, String password) throws Exception {
		Account a = merchant(user, null);
		if (a == null) {
			return reply(r, "10", "user not registered");
		}
		if (!a.passwordIs(password)) {
			return reply(r, "11", "wrong password");
		}
		Session s = newSession(a);
		JSONObject o = new JSONObject().put("cn", a.customerNo).put("oc", s.operatorCode).put("ilk", s.loginKey)
				.put("llk", s.lefuTongLoginKey).put("mk", s.macKey);
		return reply(r, "00", o.toString());
	}

	Session newSession(Account a) {
		Session s = new Session();
		s.account = a;
		s.loginKey = randomHex(16);
		s.lefuTongLoginKey = randomHex(16);
		s.macKey = randomHex(8);
		s.pinKey = randomHex(8);
		s.operatorCode = "01";
		sessions.put(s.loginKey, s);
		sessions.put(s.lefuTongLoginKey, s);
		return s;
	}

	private byte[] orderList(Request r, String t, String[] p, Account acc) throws Exception {
		String termId = "0009".equals(t) ? (p.length > 1 ? p[1] : "") : p[0];
		Terminal term = terminalById(termId);
		if (term == null || !term.customerNo.equals(acc.customerNo)) {
			return reply(r, "05", "device not bound");
		}
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		long before = "0009".equals(t) ? Long.parseLong(p[0]) : Long.MAX_VALUE;
		JSONArray list = new JSONArray();
		long sum = 0;
		int count = 0;
		for (int i = orders.size() - 1; i >= 0; i--) {
			Order o = orders.get(i);
			if (!term.id.equals(o.terminalId) || o.rrn == null) {
				continue;
			}
			if ("0006".equals(t)) {
				if (!"1".equals(o.status) || !o.batchNo.equals(p.length > 1 ? p[1] : "")) {
					continue;
				}
				count++;
				sum += o.amount;
				list.put(new JSONObject().put("cardNo", mask(o.pan)).put("amount", yuan(o.amount))
						.put("orderNo", o.orderNo).put("orderTime", o.time).put("orderStatus", o.status));
				continue;
			}
			if (o.time.startsWith(today) && "1".equals(o.status)) {
				count++;
				sum += o.amount;
			}
			if (o.id < before && list.length() < 10) {
				list.put(new JSONObject().put("orderId", String.valueOf(o.id)).put("cardNo", mask(o.pan))
						.put("amount", yuan(o.amount)).put("orderNo", o.orderNo).put("orderTime", o.time)
						.put("orderStatus", o.status).put("batchNo", o.batchNo).put("traceNo", o.trace)
						.put("realCardNo", o.pan).put("signStatus", o.signStatus));
			}
		}
		JSONObject out = new JSONObject().put("orderList", list);
		if ("0006".equals(t)) {
			out.put("waitSettleCount", String.valueOf(count)).put("watiSettleSum", yuan(sum));
		} else {
			out.put("todayCount", String.valueOf(count)).put("todaySum", yuan(sum))
					.put("creditDayLeft", yuan(Math.max(0, 5000000 - sum))).put("creditMonthLeft", yuan(50000000));
		}
		return reply(r, "00", out.toString());
	}

	/** 0023 lists the credit cards repaid from a terminal, 0024 a card's repayments, 0025 forgets a card. */
	private byte[] creditCards(Request r, String t, String[] p, Account acc) throws Exception {
		Terminal term = terminalById(p[0]);
		if (term == null || !term.customerNo.equals(acc.customerNo)) {
			return reply(r, "05", "device not bound");
		}
		String card = p.length > 1 ? p[1] : null;
		JSONArray list = new JSONArray();
		List<String> seen = new ArrayList<String>();
		for (java.util.Iterator<Order> it = orders.iterator(); it.hasNext();) {
			Order o = it.next();
			if (o.phone == null || !"creditcard".equals(o.type) || !term.id.equals(o.terminalId)) {
				continue;
			}
			if ("0025".equals(t)) {
				if (o.phone.equals(card)) {
					o.type = "creditcard-deleted";
				}
			} else if ("0024".equals(t)) {
				if (o.phone.equals(card)) {
					list.put(new JSONObject().put("createTime", o.time).put("payBackAmount", yuan(o.amount))
							.put("status", o.status));
				}
			} else if (!seen.contains(o.phone)) {
				seen.add(o.phone);
				list.put(new JSONObject().put("bankName", HostData.bank(o.phone)[1]).put("cardNo", o.phone));
			}
		}
		return "0025".equals(t) ? reply(r, "00") : reply(r, "00", list.toString());
	}

	/** code|values..., signed: after login a successful answer with the session key, else with a time stamp. */
	private byte[] reply(Request r, String code, String... values) throws Exception {
		StringBuilder sb = new StringBuilder(code);
		for (String v : values) {
			sb.append('|').append(v);
		}
		if (r.loggedIn && "00".equals(code)) {
			return signed(sb.toString().getBytes(UTF8), r.session.macKey);
		}
		String ts = String.valueOf(System.currentTimeMillis());
		sb.append('|').append(ts);
		return signed(sb.toString().getBytes(UTF8), timeKey(ts));
	}

	private static byte[] signed(byte[] body, String key) throws Exception {
		byte[] mac = MessageDigest.getInstance("MD5").digest((xorHex(body) + key).getBytes(UTF8));
		byte[] out = new byte[body.length + 16];
		System.arraycopy(body, 0, out, 0, body.length);
		System.arraycopy(mac, 0, out, body.length, 16);
		return out;
	}

	// ------------------------------------------------------------------ helpers for HostIso8583 and HostHttp

	/** A new terminal for the merchant's reader with serial number sn. */
	Terminal bind(Account a, String sn) {
		Terminal term = new Terminal();
		term.sn = sn;
		term.customerNo = a.customerNo;
		term.id = String.format("%08d", 10000000 + terminalsBySn.size() + 1);
		term.merchantId = "898" + a.customerNo.substring(a.customerNo.length() - 12);
		terminalsBySn.put(sn, term);
		return term;
	}

	synchronized Terminal terminalById(String id) {
		if (id == null) {
			return null;
		}
		for (Terminal t : terminalsBySn.values()) {
			if (id.trim().equals(t.id)) {
				return t;
			}
		}
		return null;
	}

	/** The merchants of a phone (its user name), oldest first. */
	synchronized List<Account> merchants(String phone) {
		List<Account> out = new ArrayList<Account>();
		for (Account a : accounts.values()) {
			if (a.phone.equals(phone)) {
				out.add(a);
			}
		}
		return out;
	}

	/** The phone's merchant with this customer number (or login cn), else its first; null for a phone without any. */
	synchronized Account merchant(String phone, String customerNo) {
		List<Account> all = merchants(phone);
		for (Account a : all) {
			if (a.customerNo.equals(customerNo) || HostAccounts.customerNo(a).equals(customerNo)) {
				return a;
			}
		}
		return all.isEmpty() ? null : all.get(0);
	}

	/** Sets the phone's password (the MD5 given): its merchants share it. */
	synchronized void setPassword(String phone, String pwHash) {
		for (Account a : merchants(phone)) {
			a.pwHash = pwHash;
		}
	}

	synchronized Account accountByCustomer(String customerNo) {
		for (Account a : accounts.values()) {
			if (a.customerNo.equals(customerNo)) {
				return a;
			}
		}
		return null;
	}

	void credit(String pan, long amount) {
		cards.put(pan, balance(pan) + amount);
	}

	Order newOrder(Terminal t, String pan, long amount, String trace, String processCode, String f48) {
		Order o = new Order();
		o.id = ++seq;
		o.rrn = String.format("%012d", o.id);
		o.authCode = String.format("%06d", o.id % 1000000);
		o.orderNo = new SimpleDateFormat("yyyyMMdd").format(new Date()) + o.rrn;
		o.trace = trace;
		o.batchNo = t.batchNo;
		o.terminalId = t.id;
		o.pan = pan;
		o.amount = amount;
		o.time = now();
		o.type = processCode;
		if (f48 != null && f48.length() > 11) {
			o.type = "creditcard";
			o.phone = f48;
		} else if (f48 != null) {
			o.type = "recharge";
			o.phone = f48;
		}
		orders.add(o);
		return o;
	}

	/** The customer number of the merchant an order belongs to. */
	synchronized String merchantOf(Order o) {
		if (o.customerNo != null) {
			return o.customerNo;
		}
		Terminal t = terminalById(o.terminalId);
		return t == null ? null : t.customerNo;
	}

	Order orderByRrn(Terminal t, String rrn) {
		for (Order o : orders) {
			if (rrn != null && rrn.equals(o.rrn) && t.id.equals(o.terminalId)) {
				return o;
			}
		}
		return null;
	}

	synchronized Order orderByNo(String orderNo) {
		for (Order o : orders) {
			if (orderNo.equals(o.orderNo) || orderNo.equals(o.rrn)) {
				return o;
			}
		}
		return null;
	}

	synchronized long nextId() {
		return ++seq;
	}

	byte[] randomKey() {
		byte[] k = new byte[8];
		random.nextBytes(k);
		return k;
	}

	String randomHex(int bytes) {
		byte[] b = new byte[bytes];
		random.nextBytes(b);
		return HostIso8583.hex(b);
	}

	private static String masterKey(Terminal t) throws Exception {
		return HostIso8583.hex(t.tmk) + HostIso8583.kcv(t.tmk);
	}

	static String timeKey(String ts) {
		return ts.substring(6, 9) + ts.substring(10, 13);
	}

	static String xorHex(byte[] data) {
		byte[] x = new byte[8];
		for (int i = 0; i < data.length; i++) {
			x[i % 8] ^= data[i];
		}
		return HostIso8583.hex(x);
	}

	/** The lower-case hex MD5 of a text, as the app's Tools.md5 gives it. */
	static String md5(String s) {
		try {
			return md5Hex(s == null ? "" : s);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static String md5Hex(String s) throws Exception {
		return HostIso8583.hex(MessageDigest.getInstance("MD5").digest(s.getBytes(UTF8))).toLowerCase();
	}

	static String yuan(long fen) {
		return String.format("%d.%02d", fen / 100, fen % 100);
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	static String mask(String pan) {
		return pan == null || pan.length() < 10 ? pan : pan.substring(0, 6) + "******" + pan.substring(pan.length() - 4);
	}
}
