/*
 * Stand-in for the payment host (part of PayHost, served by HostHttp): services the merchant
 * edition's screens call besides those both editions share. Rights, the plug-in products' token,
 * the merchant's details (perfect information), the limit-raise card check, the face and ID-card
 * verification and the trade summary by day. A face engine can't be had: the verification judges
 * only that the pictures came and that the merchant's ID number is on file.
 */
package com.rennemex.host;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;

final class HostMe {

	private HostMe() {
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
					.put(HostHttp.json("edition", "BASE", "editionStatus", a.infoUnderReview ? "IS_CHECK"
							: base ? "ALREADY_OPEN" : "NOT_OPEN", "amount", "20000.00"))
					.put(HostHttp.json("edition", "SENIOR", "editionStatus", "NOT_OPEN", "amount", "50000.00,200000.00"));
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

		// ---- the limit raise of a counter terminal: the SMS code, then the card and its holder
		http.merchant("posCustvalidCreditCard_new", c -> {
			if (!http.codeIs(c.get("phone"), c.get("code"))) {
				return HostHttp.json("code", "01", "msg", "wrong code");
			}
			String[] bank = HostData.bank(c.get("cardNo"));
			boolean holder = c.get("customerName").equals(c.account.accountName)
					&& c.get("identityCard").equalsIgnoreCase(HostAccounts.nz(c.account.idNo));
			boolean credit = bank[1].length() > 0 && "2".equals(bank[2]);
			return HostHttp.json("code", "00", "msg", "SUCCESS", "resultCode", credit && holder ? "02" : "04");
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
			if (bank[1].length() == 0) {
				return HostHttp.json("success", "false", "reason", "card not supported");
			}
			return HostHttp.json("success", "true", "businessType", c.get("businessType"), "busData", HostHttp.json(
					"bankCode", bank[0], "bankName", bank[1], "agencyName", bank[1], "providerCode", bank[1], "cardType",
					"1".equals(bank[2]) ? "DEBIT" : "CREDIT"));
		});
		http.merchant("register/checkUserInfo", c -> {
			for (PayHost.Account other : host.accounts.values()) {
				if (other == c.account) {
					continue;
				}
				if (c.has("idNo") && c.get("idNo").equalsIgnoreCase(other.idNo)) {
					return HostHttp.json("success", "false", "reason", "the ID number belongs to another merchant");
				}
				if (c.has("bankCardNo") && c.get("bankCardNo").equals(other.bankCardNo)) {
					return HostHttp.json("success", "false", "reason", "the card belongs to another merchant");
				}
			}
			if (c.has("cityCode") && HostData.place(c.get("cityCode")).length() == 0) {
				return HostHttp.json("success", "false", "reason", "the city is not served");
			}
			return HostHttp.json("returnCode", "0000", "returnMsg", "SUCCESS");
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
			PayHost.Account a = c.account;
			a.shopName = c.get("shopName");
			a.idNo = c.get("idNo");
			a.accountName = c.get("accountName");
			a.bankCardNo = c.get("bankCardNo");
			a.bankCode = c.get("bankCode");
			a.province = c.get("province");
			a.city = c.get("city");
			a.cityCode = c.get("cityCode");
			a.branch = c.get("branchesBank");
			a.cnapsNo = c.get("cnapsNo");
			a.infoUnderReview = true;
			return HostHttp.json("returnCode", "0000", "returnMsg", "SUCCESS");
		});

		// ---- face and ID-card verification (customerapp/posCustFaceRecAuth)
		http.merchant("posCustFaceRecAuth/getCustomerInfo", c -> HostHttp.json("code", "0000", "msg", "SUCCESS", "object",
				HostHttp.json("idNo", HostAccounts.nz(c.account.idNo))));
		HostHttp.Route verify = c -> {
			boolean idCard = c.path.endsWith("option2");
			if (!c.has("queryImagePackage") || idCard && !c.has("idCardImage")) {
				return HostHttp.json("code", "0002", "msg", "no picture");
			}
			if (!idCard && HostAccounts.nz(c.account.idNo).length() == 0) {
				return HostHttp.json("code", "00001", "msg", "no ID number on file");
			}
			return HostHttp.json("code", "0000", "msg", "SUCCESS", "object", HostHttp.json("limitAmount", 50000));
		};
		http.merchant("posCustFaceRecAuth/verification/option2", verify);
		http.merchant("posCustFaceRecAuth/verification/option3", verify);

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
