/*
 * Stand-in for the payment host (part of PayHost, served by HostHttp): services the merchant
 * edition's screens call besides those both editions share. Rights, the plug-in products' token,
 * the merchant's details (perfect information, reviewed at the next userInfoSet), the limit-raise
 * card check, the face and ID-card verification and the trade summary by day. A face engine can't
 * be had: the verification judges only that the pictures came and that the merchant's ID number is
 * on file; for an ID number that came with the reviewed details (no checked portrait to compare
 * with), the face alone (option3) is sent on to the ID card (option2). A passed face or credit card
 * check is kept on the merchant and raises its limit (limit()), which the rights services and the
 * checks answer.
 */
package com.rennemex.host;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class HostMe {

	/** Single-trade and daily limits in fen, before and after a passed check (as myLimitBaseInfo gives them). */
	private static final long BASE = 2000000, RAISED = 5000000, DAY = 5000000, DAY_RAISED = 20000000;

	private HostMe() {
	}

	private static boolean raised(PayHost.Account a) {
		return a.faceDone || a.ctAuth || a.icAuth;
	}

	/** The merchant's single-trade limit in fen. */
	static long limit(PayHost.Account a) {
		return raised(a) ? RAISED : BASE;
	}

	/** "SMALL" for a merchant with a bound card reader (a card is swiped to check it), else "BIG" (it is typed). */
	private static String posType(PayHost host, PayHost.Account a) {
		for (PayHost.Terminal t : host.terminalsBySn.values()) {
			if (t.customerNo.equals(a.customerNo)) {
				return "SMALL";
			}
		}
		return "BIG";
	}

	/** Keeps a credit card check's result on the merchant: "02" passed, "04" failed; a pass of a chip or stripe card. */
	static void keepCardCheck(PayHost.Account a, boolean passed, boolean chip) {
		a.cardCheck = passed ? "02" : "04";
		a.icAuth |= passed && chip;
		a.ctAuth |= passed && !chip;
	}

	/**
	 * Why the host refuses the merchant's details: an ID number or card of another merchant, a city
	 * it doesn't serve; null for none.
	 */
	private static String refusal(PayHost host, PayHost.Account a, Map<String, String> q) {
		String idNo = HostAccounts.nz(q.get("idNo")), card = HostAccounts.nz(q.get("bankCardNo"));
		for (PayHost.Account other : host.accounts.values()) {
			if (other == a) {
				continue;
			}
			if (idNo.length() > 0 && idNo.equalsIgnoreCase(other.idNo)) {
				return "the ID number belongs to another merchant";
			}
			if (card.length() > 0 && card.equals(other.bankCardNo)) {
				return "the card belongs to another merchant";
			}
		}
		String city = HostAccounts.nz(q.get("cityCode"));
		return city.length() > 0 && HostData.place(city).length() == 0 ? "the city is not served" : null;
	}

	/** The merchant named by the session, customerNo or customerCode. */
	private static PayHost.Account merchant(PayHost host, HostHttp.Call c) {
		return c.account != null ? c.account : host.accountByCustomer(c.get("customerCode"));
	}

	static void routes(final HostHttp http, final PayHost host) {
		http.open("userWithinPower/myPower", c -> {
			PayHost.Account a = merchant(host, c);
			if (a == null) {
				return HostHttp.json("returnCode", "0001", "returnMsg", "not logged in");
			}
			boolean base = a.idNo != null && a.idNo.length() > 0 && a.bankCardNo != null && a.bankCardNo.length() > 0;
			JSONArray list = new JSONArray()
					.put(HostHttp.json("edition", "REGISTER", "editionStatus", "ALREADY_OPEN", "amount", "5000.00"))
					.put(HostHttp.json("edition", "BASE", "editionStatus", a.infoUnderReview != null ? "IS_CHECK"
							: base ? "ALREADY_OPEN" : "NOT_OPEN", "amount", "20000.00"))
					.put(HostHttp.json("edition", "SENIOR", "editionStatus", raised(a) ? "ALREADY_OPEN" : "NOT_OPEN", "amount",
							"50000.00,200000.00"));
			return HostHttp.json("returnCode", "0000", "returnMsg", "SUCCESS", "object", HostHttp.json("userName",
					a.shopName, "userPowerList", list));
		});
		http.open("plug/getUserToken", c -> {
			PayHost.Account a = merchant(host, c);
			if (a == null) {
				return HostHttp.json("code", "01", "msg", "no such merchant");
			}
			String key = c.session != null ? c.session.loginKey : a.pwHash;
			return HostHttp.json("code", "00", "token", PayHost.md5(a.customerNo + key), "customerNo", a.customerNo);
		});
		http.open("fastPay/isOpenFastPay", c -> {
			PayHost.Account a = merchant(host, c);
			return HostHttp.json("result", a != null && a.fastPayOpen ? "open" : "noOpen");
		});

		// ---- the limit raise by a credit card (a counter terminal's typed one, a reader's swiped one, tag "2" a
		// chip): the SMS code, then the card and its holder; "02" passed, "04" failed, kept on the merchant
		HostHttp.Route cardCheck = c -> {
			if (!http.codeIs(c.get("phone"), c.get("code"))) {
				return HostHttp.json("code", "01", "msg", "wrong code");
			}
			String[] bank = HostData.bank(c.get("cardNo"));
			boolean holder = c.get("customerName").equals(c.account.accountName)
					&& c.get("identityCard").equalsIgnoreCase(HostAccounts.nz(c.account.idNo));
			boolean credit = bank[1].length() > 0 && "2".equals(bank[2]);
			keepCardCheck(c.account, credit && holder, "2".equals(c.get("tag")));
			return HostHttp.json("code", "00", "msg", "SUCCESS", "resultCode", c.account.cardCheck);
		};
		http.merchant("posCustvalidCreditCard", cardCheck);
		http.merchant("posCustvalidCreditCard_new", cardCheck);
		http.merchant("validCredit", cardCheck);
		// a counter terminal's check goes on (UIRzSwipCardOne "BIG"): the merchant's kept result
		http.merchant("posCustValidCreditBig", c -> HostHttp.json("code", "00", "msg", "SUCCESS", "resultCode",
				c.account.cardCheck));

		// ---- rights: the limit, the checks' states and where the card check goes on (customerapp/)
		http.open("posCustAutenticateSwitch", c -> HostHttp.json("code", "0000", "msg", "SUCCESS", "object", "ON"));
		http.merchant("userWithinPower/posCustMyLimit", c -> HostAccounts.code("0000", "object", HostHttp.json("userName",
				HostAccounts.nz(c.account.accountName), "currentLimit", PayHost.yuan(limit(c.account)),
				"creditCardCTAuthStatus", c.account.ctAuth ? "1" : "0", "creditCardICAuthStatus", c.account.icAuth ? "1" : "0",
				"faceRecAuthStatus", c.account.faceDone ? "1" : "0")));
		http.merchant("userWithinPower/posCustMyLimit_new", c -> HostHttp.json("code", "00", "msg", "SUCCESS", "object",
				HostHttp.json("userName", HostAccounts.nz(c.account.accountName), "currentLimit",
						PayHost.yuan(limit(c.account)), "creditCardAuthStatus", "02".equals(c.account.cardCheck) ? "1"
								: "04".equals(c.account.cardCheck) ? "2" : "0")));
		http.merchant("posCustGetBaseInfo_new_pos", c -> {
			JSONObject limits = new JSONObject();
			String day = PayHost.yuan(raised(c.account) ? DAY_RAISED : DAY);
			for (String settle : new String[] { "", "SettleW", "SettleQ" }) {
				for (String card : new String[] { "creditCardCT", "creditCardIC", "debitCardCT", "debitCardIC" }) {
					limits.put(card + "Once" + settle, PayHost.yuan(limit(c.account)));
					limits.put(card + "Day" + settle, day);
				}
				limits.put("sumDay" + settle, day);
			}
			return HostHttp.json("code", "00", "msg", "SUCCESS", "object", limits);
		});
		http.merchant("posCustGetCurrentProcess", c -> HostHttp.json("code", "00", "msg", "SUCCESS", "posType",
				posType(host, c.account), "resultCode", c.account.cardCheck, "hasProduct", raised(c.account) ? "Y" : "N"));
		http.merchant("posCustGetBaseInfo", c -> {
			JSONArray banks = new JSONArray();
			for (String[] b : HostData.creditBanks()) {
				banks.put(b[1]);
			}
			return HostHttp.json("code", "00", "msg", "SUCCESS", "customerName", HostAccounts.nz(c.account.accountName),
					"expectProName", "SENIOR", "availableAmount", PayHost.yuan(limit(c.account)), "posType",
					posType(host, c.account), "amount0", PayHost.yuan(BASE), "amount1", PayHost.yuan(RAISED), "amount2",
					PayHost.yuan(RAISED), "supportbank", banks);
		});
		http.merchant("userWithinPower/myCreditQualificationStatus", c -> HostAccounts.code("0000", "object",
				HostHttp.json("creditQualificationStatus", c.account.ctAuth || c.account.icAuth ? "PASS"
						: "04".equals(c.account.cardCheck) ? "NO_PASS" : "NOW_OPEN")));
		// the merchant's customer and operator (mobilelr/), "0001" for a visitor (no details on file); the first
		// one asked after the details were sent ends their review: the host's checks refuse them or put them on file
		http.merchant("userInfoSet", c -> {
			PayHost.Account a = c.account;
			Map<String, String> sent = a.infoUnderReview;
			String refused = null;
			if (sent != null) {
				a.infoUnderReview = null;
				String[] bank = HostData.bank(sent.get("bankCardNo"));
				// a BIN it doesn't know is of the debit bank the merchant picked from bankcard/bankList
				refused = bank[1].length() == 0 && HostData.branches("", sent.get("bankCode")).length() == 0
						|| !"1".equals(bank[2])
						? "the settlement card must be a debit card of a supported bank" : refusal(host, a, sent);
			}
			if (sent != null && refused == null) {
				a.shopName = HostAccounts.nz(sent.get("shopName"));
				a.idNo = HostAccounts.nz(sent.get("idNo"));
				a.accountName = HostAccounts.nz(sent.get("accountName"));
				a.bankCardNo = HostAccounts.nz(sent.get("bankCardNo"));
				a.bankCode = HostAccounts.nz(sent.get("bankCode"));
				a.province = HostAccounts.nz(sent.get("province"));
				a.city = HostAccounts.nz(sent.get("city"));
				a.cityCode = HostAccounts.nz(sent.get("cityCode"));
				a.branch = HostAccounts.nz(sent.get("branchesBank"));
				a.cnapsNo = HostAccounts.nz(sent.get("cnapsNo"));
				a.noPortrait = true;
			}
			if ("VISITOR".equals(HostAccounts.operatorType(a))) {
				return HostHttp.json("resultCode", "0001", "resultMsg", refused != null ? refused
						: "the merchant's details are not on file");
			}
			return HostHttp.json("resultCode", "0000", "resultMsg", "SUCCESS", "cn", a.customerNo, "oc",
					c.session == null ? "01" : c.session.operatorCode, "ot", HostAccounts.operatorType(a));
		});

		// ---- the merchant's details (perfect information; mes/)
		http.open("bankcard/bankList", c -> {
			JSONArray list = new JSONArray();
			List<String> seen = new ArrayList<String>();
			for (String[] b : HostData.debitBanks()) {
				if (!seen.contains(b[0])) {
					seen.add(b[0]);
					list.put(HostHttp.json("id", b[0], "text", b[1], "bankName", b[1]));
				}
			}
			return HostHttp.json("returnCode", "0000", "returnMsg", "SUCCESS", "object", list);
		});
		http.open("bankcard/bankCardInfoforAndroid", c -> {
			String[] bank = HostData.bank(c.get("bankCardNo"));
			if (bank[1].length() == 0) { // a card it doesn't know: no agency name, the bank the user picked stays
				return HostHttp.json("success", "false", "reason", "card not known", "businessType", c.get("businessType"),
						"busData", HostHttp.json("agencyName", ""));
			}
			return HostHttp.json("success", "true", "businessType", c.get("businessType"), "busData", HostHttp.json(
					"bankCode", bank[0], "bankName", bank[1], "agencyName", bank[1], "providerCode", bank[1], "cardType",
					"1".equals(bank[2]) ? "DEBIT" : "CREDIT"));
		});
		http.merchant("register/checkUserInfo", c -> {
			String refused = refusal(host, c.account, c.q);
			return refused != null ? HostHttp.json("success", "false", "reason", refused)
					: HostHttp.json("returnCode", "0000", "returnMsg", "SUCCESS");
		});
		http.merchant("register/completeCustomerInfo", c -> {
			for (String k : new String[] { "shopName", "idNo", "accountName", "cityCode", "bankCardNo", "bankCode" }) {
				if (!c.has(k)) {
					return HostHttp.json("success", "false", "reason", k + " is missing");
				}
			}
			if (c.files.size() < 3) {
				return HostHttp.json("success", "false", "reason", "three pictures are needed");
			}
			c.account.infoUnderReview = new HashMap<String, String>(c.q);
			return HostHttp.json("returnCode", "0000", "returnMsg", "SUCCESS");
		});

		// ---- face and ID-card verification (customerapp/posCustFaceRecAuth; the kdbib face check's faceRecAuth)
		http.merchant("posCustFaceRecAuth/getCustomerInfo", c -> HostHttp.json("code", "0000", "msg", "SUCCESS", "object",
				HostHttp.json("idNo", HostAccounts.nz(c.account.idNo))));
		HostHttp.Route verify = c -> {
			boolean idCard = c.path.endsWith("option2");
			if (!c.has("queryImagePackage") || idCard && !c.has("idCardImage")) {
				return HostHttp.json("code", "0002", "msg", "no picture");
			}
			if (HostAccounts.nz(c.account.idNo).length() == 0) {
				return HostHttp.json("code", "0001", "msg", "no ID number on file");
			}
			// an ID number from the reviewed details: no checked portrait to compare the face with, the ID card's picture settles it
			if (!idCard && c.account.noPortrait) {
				return HostHttp.json("code", "00001", "msg", "verify with the ID card");
			}
			c.account.noPortrait = false;
			c.account.faceDone = true;
			return HostHttp.json("code", "0000", "msg", "SUCCESS", "object", HostHttp.json("limitAmount",
					limit(c.account) / 100.0));
		};
		http.merchant("posCustFaceRecAuth/verification/option2", verify);
		http.merchant("posCustFaceRecAuth/verification/option3", verify);
		http.merchant("faceRecAuth/verification/option3", verify);

		// ---- the trade summary, a line a day (customerapp/order/gettradecollectlist)
		http.merchant("order/gettradecollectlist", c -> {
			int days = c.has("length") ? Integer.parseInt(c.get("length")) : 7;
			SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
			JSONArray list = new JSONArray();
			Calendar cal = Calendar.getInstance();
			for (int i = 0; i < days; i++) {
				String date = day.format(cal.getTime());
				long sum = 0;
				int n = 0;
				for (PayHost.Order o : HostAccounts.consumes(host, c.account)) {
					if ("1".equals(o.status) && o.time.startsWith(date)) {
						sum += o.amount;
						n++;
					}
				}
				list.put(HostHttp.json("customerNo", c.account.customerNo, "transAmount", PayHost.yuan(sum), "transNum",
						String.valueOf(n), "orderTime", date, "customerName", HostAccounts.nz(c.account.shopName)));
				cal.add(Calendar.DAY_OF_MONTH, -1);
			}
			return HostHttp.json("tradeList", list);
		});
	}
}
