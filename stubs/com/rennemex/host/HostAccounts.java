/*
 * Stand-in for the payment host (part of PayHost, served by HostHttp): the merchant's own pages.
 * Real name and settlement card, the "mine" and rights pages, the trade records, credit cards
 * kept for repayment, ordering a reader, the debit card and account thaw screens of the merchant
 * edition and the data plan top-up; all computed from PayHost's store.
 */
package com.rennemex.host;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class HostAccounts {

	/** Card rate of a consume (the fee the trade pages show). */
	static final double CARD_RATE = 0.006;
	/** The fee of a withdrawal, in fen. */
	static final long WITHDRAW_FEE = 200;

	private HostAccounts() {
	}

	/** "TRANS_CUS" until a settlement card is bound, then "NORMAL". */
	static String customerType(PayHost.Account a) {
		return a.bankCardNo == null || a.bankCardNo.length() == 0 ? "TRANS_CUS" : "NORMAL";
	}

	/** The operator type: "VISITOR" until the merchant's name and ID number are on file, then "1". */
	static String operatorType(PayHost.Account a) {
		return nz(a.accountName).length() == 0 || nz(a.idNo).length() == 0 ? "VISITOR" : "1";
	}

	/** The cn of the logins: a visitor's is its user number ("LFT" and its phone), which is no customer number. */
	static String customerNo(PayHost.Account a) {
		return "VISITOR".equals(operatorType(a)) ? "LFT" + a.phone : a.customerNo;
	}

	/** The merchant's name in the lists of a phone's merchants: its shop name, else (none given at registration) its phone. */
	static String name(PayHost.Account a) {
		return nz(a.shopName).length() == 0 ? a.phone : a.shopName;
	}

	static JSONObject code(String code, Object... kv) throws Exception {
		return HostHttp.json(kv).put("code", code).put("msg", "SUCCESS");
	}

	private static JSONObject refuse(String msg) throws Exception {
		return HostHttp.json("code", "0001", "msg", msg);
	}

	static JSONObject ret(String code, String msg, Object... kv) throws Exception {
		return HostHttp.json(kv).put("returnCode", code).put("returnMsg", msg);
	}

	static String today(int plusDays) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, plusDays);
		return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
	}

	static String fee(long fen) {
		return PayHost.yuan(Math.round(fen * CARD_RATE));
	}

	/** The merchant's consumes (card trades the host answered), newest first. */
	static List<PayHost.Order> consumes(PayHost host, PayHost.Account a) {
		List<PayHost.Order> out = new ArrayList<PayHost.Order>();
		for (int i = host.orders.size() - 1; i >= 0; i--) {
			PayHost.Order o = host.orders.get(i);
			if (o.rrn != null && o.pan != null && a.customerNo.equals(host.merchantOf(o))
					&& !String.valueOf(o.type).startsWith("creditcard") && !"recharge".equals(o.type) && !"kc".equals(o.type)) {
				out.add(o);
			}
		}
		return out;
	}

	/** What the merchant can withdraw, in fen: the settled consumes less their card fee, less the withdrawals and their fees. */
	static long available(PayHost host, PayHost.Account a) {
		long sum = 0;
		for (PayHost.Order o : consumes(host, a)) {
			sum += "1".equals(o.status) ? o.amount - Math.round(o.amount * CARD_RATE) : 0;
		}
		for (JSONObject w : a.withdrawals) {
			sum -= w.optLong("amount") + WITHDRAW_FEE;
		}
		for (JSONObject b : a.fundBuys) {
			sum -= "REVOKED".equals(b.optString("orderStatus")) ? 0 : b.optLong("fen");
		}
		return sum;
	}

	/** A yuan amount ("12.34") in fen; -1 when it is none. */
	static long fen(String yuan) {
		try {
			return new java.math.BigDecimal(yuan.trim()).movePointRight(2).longValueExact();
		} catch (RuntimeException e) {
			return -1;
		}
	}

	static void routes(final HostHttp http, final PayHost host) {
		// ---- real name and settlement card (customerapp/)
		HostHttp.Route identity = c -> {
			if (!c.has("accountName") || !c.has("idNo")) {
				return refuse("name and ID number are needed");
			}
			c.account.accountName = c.get("accountName");
			c.account.idNo = c.get("idNo");
			c.account.identityDone = true;
			if (c.path.endsWith("modifyIndentityInfo")) {
				return code("0000", "object", HostHttp.json("ca", c.account.accountName));
			}
			String oc = c.session == null ? "01" : c.session.operatorCode;
			return code("0000", "object", HostHttp.json("cn", c.account.customerNo, "oc", oc, "ot", operatorType(c.account),
					"ct", customerType(c.account), "ca", c.account.accountName));
		};
		http.merchant("register/submitIdentityInfo", identity);
		http.merchant("register/modifyIndentityInfo", identity);
		http.merchant("register/reUploadCardImg", c -> c.files.size() < 3 ? refuse("three pictures are needed") : code("0000"));
		http.merchant("register/queryIndentityInfo", c -> code("0000", "object", HostHttp.json("accountName",
				nz(c.account.accountName), "idNo", nz(c.account.idNo), "modifyIndentityFlag",
				String.valueOf("TRANS_CUS".equals(customerType(c.account))))));
		http.merchant("register/sendmsg", c -> code("0000"));
		http.open("bankcard/registBankCardInfo", c -> {
			String[] bank = HostData.bank(c.get("bankCardNo"));
			if (bank[1].length() == 0) {
				return refuse("card not supported");
			}
			return code("0000", "object", HostHttp.json("agencyName", bank[1], "bankNum", bank[0], "providerCode", bank[1],
					"cardType", "1".equals(bank[2]) ? "DEBIT" : "CREDIT", "isSupport", "true"));
		});
		http.merchant("register/submitSettleInfo", c -> {
			String[] bank = HostData.bank(c.get("bankCardNo"));
			if (bank[1].length() == 0 || !"1".equals(bank[2])) {
				return refuse("the settlement card must be a debit card of a supported bank");
			}
			settle(c.account, c.get("bankCardNo"), bank[0], c.get("province"), c.get("city"), c.get("cityCode"),
					c.get("branchesBank"), c.get("cnapsNo"));
			return code("0000", "object", HostHttp.json("ct", customerType(c.account)));
		});
		http.merchant("settle/settleCardInfo", c -> {
			JSONArray cards = new JSONArray();
			if (c.account.bankCardNo != null && c.account.bankCardNo.length() > 0) {
				cards.put(settleCard(c.account));
			}
			return ret("0000", "SUCCESS", "taskFlag", "true", "typeFlag", "true", "updateFlag", "true", "idNo",
					nz(c.account.idNo), "cardList", cards);
		});
		http.open("settle/sendVarifyCode", c -> {
			if (!c.has("mobile")) {
				return refuse("no phone number");
			}
			return code("0000", "data", http.sendCode(c.get("mobile")));
		});
		http.merchant("settle/updateSettleCard", c -> {
			if (!http.codeIs(c.get("phoneNo"), c.get("validCode"))) {
				return ret("0001", "wrong code");
			}
			String[] bank = HostData.bank(c.get("cardNo"));
			if (bank[1].length() == 0 || !"1".equals(bank[2])) {
				return ret("0001", "the settlement card must be a debit card of a supported bank");
			}
			if (c.has("cardId") && !c.get("cardId").equals(cardId(c.account))) {
				return ret("0001", "no such settlement card");
			}
			settle(c.account, c.get("cardNo"), bank[0], c.get("province"), c.get("city"), c.get("cityCode"),
					c.get("branch"), c.get("cnapsNo"));
			host.smsCodes.remove(c.get("phoneNo"));
			return ret("0000", "SUCCESS");
		});
		http.merchant("user/getAccountInfo", c -> {
			PayHost.Account a = c.account;
			boolean card = a.bankCardNo != null && a.bankCardNo.length() > 0;
			String[] bank = HostData.bank(a.bankCardNo);
			return ret("0000", "SUCCESS", "name", nz(a.accountName), "certNo", nz(a.idNo), "phone", a.phone,
					"isFormal", nz(a.idNo).length() > 0 ? "Y" : "N", "cardId", card ? cardId(a) : "",
					"cardNo", card ? PayHost.mask(a.bankCardNo) : "", "cardType", card ? "PRIVATE" : "",
					"bankName", bank[1], "bankAccountName", nz(a.accountName), "issuer", bank[1]);
		});

		// ---- rights and settlement information (customerapp/)
		// the merchant's limit and its credit card check as HostMe keeps them ("1" passed, "2" raised by the face check)
		http.merchant("userWithinPower/myLimit_new", c -> code("0000", "object", HostHttp.json("userName",
				nz(c.account.accountName), "currentLimit", PayHost.yuan(HostMe.limit(c.account)), "customerInfoCheckStatus",
				c.account.identityDone || nz(c.account.idNo).length() > 0 ? "1" : "0", "customerInfoCheckMsg", "",
				"creditCardAuthStatus", c.account.ctAuth || c.account.icAuth ? "1" : c.account.faceDone ? "2" : "0",
				"creditTipContent", "")));
		http.merchant("userWithinPower/myLimitBaseInfo", c -> code("0000", "object", HostHttp.json("singleLimitInit",
				20000, "accumulatedLimitInit", 50000, "singleLimitAfterAuth", 50000, "accumulatedLimitAfterAuth", 200000)));
		http.merchant("cfg/getSwitchConfigs", c -> code("0000", "object", HostHttp.json(
				"canNotTransWithoutSettleCard", "false", "canNotQuickPayTrans", "false")));
		http.merchant("userWithinPower/myPowerNew", c -> {
			boolean checked = nz(c.account.idNo).length() > 0;
			return code("0000", "object", HostHttp.json("edition", "1", "checkStatus", checked ? "1" : "0",
					"authenticStatus", checked ? "1" : "0", "userName", nz(c.account.accountName), "baseAmount", "20000.00",
					"seniorAmount", "50000.00", "extraAmount", "0.00"));
		});
		http.merchant("settle/settleAccountInfo_new", c -> ret("0000", "SUCCESS", "object", HostHttp.json("settleTime",
				"T+1", "singleLimit", "50000.00", "fee", String.valueOf(CARD_RATE), "productSettleTime", today(1),
				"upperAmount", "50000.00", "lowerLimit", "10.00")));
		http.merchant("zztx/selAccountState", c -> HostHttp.json("success", "true", "cashAvailable",
				PayHost.yuan(available(host, c.account))));
		// ---- withdrawal (customerapp/zztx): a fixed fee, from the settled consumes not yet withdrawn
		http.merchant("zztx/queryProductAmount", c -> {
			long fen = fen(c.get("amount"));
			if (fen <= 0 || fen + WITHDRAW_FEE > available(host, c.account)) {
				return HostHttp.json("success", "false", "reason", "the amount exceeds what can be withdrawn");
			}
			return HostHttp.json("success", "true", "productFee", PayHost.yuan(WITHDRAW_FEE));
		});
		http.merchant("zztx/selfHelpMoney", c -> {
			long fen = fen(c.get("amount"));
			if (fen <= 0 || fen + WITHDRAW_FEE > available(host, c.account)) {
				return HostHttp.json("success", "false", "reason", "the amount exceeds what can be withdrawn");
			}
			c.account.withdrawals.add(HostHttp.json("amount", fen, "status", "INIT", "trans_amount", PayHost.yuan(fen),
					"product_fee", PayHost.yuan(WITHDRAW_FEE), "trans_time", PayHost.now(), "cn", c.account.customerNo,
					"recordnum", "W" + host.nextId()));
			return HostHttp.json("success", "true");
		});
		http.merchant("zztx/detailedBalance", c -> HostHttp.json("success", "true", "accountAvailableBalance",
				PayHost.yuan(available(host, c.account)), "merchantProductLimits", "50000.00",
				"serviceProviderProductLimits", "50000.00", "merchantCardSettlementLimit", "50000.00"));
		http.merchant("zztx/queryWithdrawList", c -> {
			JSONArray list = new JSONArray();
			for (int i = c.account.withdrawals.size() - 1; i >= 0; i--) {
				list.put(new JSONObject(c.account.withdrawals.get(i).toString()));
			}
			return HostHttp.json("success", "true", "data", list);
		});
		http.merchant("settle/findSettleCardChangeRecordByCustomerNo", c -> {
			JSONArray list = new JSONArray();
			for (int i = c.account.cardChangeLog.size() - 1; i >= 0; i--) {
				list.put(c.account.cardChangeLog.get(i));
			}
			return ret("0000", "SUCCESS", "object", list);
		});

		// ---- credit card checks of the limit raise (customerapp/): the holder, an SMS code, the card
		http.merchant("getCustomerInfo", c -> {
			String[] bank = HostData.bank(c.get("cardNo"));
			if (c.has("cardNo") && bank[1].length() == 0) {
				return HostHttp.json("code", "01", "msg", "card not supported");
			}
			return HostHttp.json("code", "00", "msg", "SUCCESS", "customerName", nz(c.account.accountName),
					"identityCard", nz(c.account.idNo), "bankCode", c.has("cardNo") ? bank[0] : "");
		});
		http.merchant("sendValidNum", c -> {
			if (!c.has("phone")) {
				return HostHttp.json("returnKey", "FALSE", "returnMsg", "no phone number");
			}
			http.sendCode(c.get("phone"));
			return HostHttp.json("returnKey", "TRUE", "returnMsg", "SUCCESS");
		});
		http.merchant("validVirtualOperator", c -> c.get("phone").matches("1(70|71)[0-9]{8}")
				|| !c.get("phone").matches("1[3-9][0-9]{9}")
				? HostHttp.json("code", "01", "msg", "virtual operator", "resultCode", "01")
				: HostHttp.json("code", "00", "msg", "SUCCESS", "resultCode", "00"));
		http.merchant("validCreditCard", c -> {
			if (!http.codeIs(c.get("phone"), c.get("code"))) {
				return HostHttp.json("code", "01", "msg", "wrong code");
			}
			String kind = "2".equals(c.get("tag")) ? "IC" : "CT";
			String[] bank = HostData.bank(c.get("cardNo"));
			if (bank[1].length() == 0 || !"2".equals(bank[2])) {
				HostMe.keepCardCheck(c.account, false, false);
				return HostHttp.json("code", "00", "msg", "SUCCESS", "resultCode", kind + "_NO");
			}
			boolean holder = c.get("customerName").equals(c.account.accountName)
					&& c.get("identityCard").equalsIgnoreCase(nz(c.account.idNo));
			HostMe.keepCardCheck(c.account, holder, "IC".equals(kind));
			return HostHttp.json("code", "00", "msg", "SUCCESS", "resultCode", kind + (holder ? "_YES_YES" : "_YES_NOTIE"),
					"currentLimit", PayHost.yuan(HostMe.limit(c.account)));
		});
		http.open("bankcard/recommendCreditBankList", c -> {
			JSONArray list = new JSONArray();
			for (String[] b : HostData.creditBanks()) {
				list.put(HostHttp.json("bankCode", b[0], "bankName", b[1], "agencyName", b[1], "providerCode", b[1],
						"fee", "2.00", "upperLimit", "50000", "lowerLimit", "10", "arrivalDate", today(1), "hasIdentityCard", "N"));
			}
			return ret("0000", "SUCCESS", "object", list);
		});

		// ---- head picture (mes/)
		http.merchant("user/uploadHeadImg", c -> {
			if (!c.files.containsKey("headImg")) {
				return refuse("no picture");
			}
			c.account.headImg = c.files.get("headImg");
			return code("0000");
		});
		http.merchant("user/downloadHeadImg", c -> c.account.headImg == null ? new byte[0] : c.account.headImg);

		// ---- trade records: the year list (mes/) and one trade (customerapp/)
		http.merchant("order/getYearOrderList", c -> {
			int size = c.has("size") ? Integer.parseInt(c.get("size")) : 10;
			boolean started = !c.has("orderNo");
			JSONArray list = new JSONArray();
			for (PayHost.Order o : consumes(host, c.account)) {
				if (!started) {
					started = o.orderNo.equals(c.get("orderNo"));
					continue;
				}
				if (list.length() == size) {
					break;
				}
				String[] bank = HostData.bank(o.pan);
				list.put(HostHttp.json("orderId", String.valueOf(o.id), "orderNo", o.orderNo, "externalId", o.orderNo,
						"amount", PayHost.yuan(o.amount), "tradeDate", o.time.substring(0, 10), "createTime", o.time,
						"cardNo", PayHost.mask(o.pan), "realCardNo", o.pan, "cardType", "1".equals(bank[2]) ? "DEBIT" : "CREDIT",
						"batchNo", nz(o.batchNo), "traceNo", nz(o.trace), "agencyName", bank[1], "issuer", bank[1],
						"orderType", "MD", "HKF", String.valueOf("nfc".equals(o.type)), "day", o.time.substring(5, 10),
						"month", o.time.substring(0, 7), "tag", o.time.substring(0, 7).replace("-", "")));
			}
			return ret("0000", "SUCCESS", "object", list);
		});
		http.merchant("order/getYearOrderInfo", c -> {
			PayHost.Order o = host.orderByNo(c.get("orderNo"));
			if (o == null || !c.account.customerNo.equals(host.merchantOf(o))) {
				return ret("0001", "no such order");
			}
			long fee = Math.round(o.amount * CARD_RATE);
			return ret("0000", "SUCCESS", "object", HostHttp.json("totalAmount", PayHost.yuan(o.amount), "cardFee",
					PayHost.yuan(fee), "settledFee", PayHost.yuan(fee), "settledAmount", PayHost.yuan(o.amount - fee),
					"status", "1".equals(o.status) ? "SUCCESS" : "3".equals(o.status) ? "REVOKED" : "FAILED", "tradeDate",
					o.time, "orderType", c.has("orderType") ? c.get("orderType") : "MD", "consume", "Consume",
					"showSettleMethodAndProgress", "false", "progress", new JSONArray().put(HostHttp.json("first", o.time,
							"second", today(1), "third", ""))));
		});

		// ---- credit cards kept for repayment (mes/)
		http.merchant("paybackBankInfo", c -> {
			String[] bank = HostData.bank(c.get("bankCardNo"));
			if (bank[1].length() == 0 || !"2".equals(bank[2])) {
				return refuse("only credit cards of a supported bank can be repaid");
			}
			JSONObject kept = c.account.creditCards.get(c.get("bankCardNo"));
			return code("0000", "object", HostHttp.json("bankCode", bank[0], "bankName", bank[1], "upperLimit", "50000",
					"lowerLimit", "10", "fee", "2.00", "settleDays", "1", "hasIdentityCard",
					kept != null && kept.optString("idNoSuffixSix").length() > 0 ? "Y" : "N", "arrivalDate", today(1),
					"isSupportCredit", "Y"));
		});
		http.merchant("cardbind/listNew", c -> {
			JSONArray list = new JSONArray();
			for (JSONObject card : c.account.creditCards.values()) {
				list.put(new JSONObject(card.toString()));
			}
			return code("0000", "object", list);
		});
		http.merchant("cardbind/bind", c -> {
			String no = c.get("bankCardNo");
			JSONObject card = c.account.creditCards.get(no);
			if (card == null) {
				String[] bank = HostData.bank(no);
				if (bank[1].length() == 0 || !"2".equals(bank[2])) {
					return refuse("only credit cards of a supported bank can be kept");
				}
				card = HostHttp.json("bankCardNo", no, "bankCode", bank[0], "bankName", bank[1], "holderName", "",
						"hasIdentityCard", "N", "idNoSuffixSix", "", "billDate", "", "paymentDueDate", "", "isRemind", "N",
						"upperLimit", "50000", "lowerLimit", "10", "fee", "2.00", "arrivalDate", today(1));
				c.account.creditCards.put(no, card);
			}
			for (String k : new String[] { "holderName", "billDate", "paymentDueDate", "isRemind", "idNoSuffixSix" }) {
				if (c.q.containsKey(k)) {
					card.put(k, c.get(k));
				}
			}
			card.put("hasIdentityCard", card.optString("idNoSuffixSix").length() > 0 ? "Y" : "N");
			return code("0000");
		});
		// the KDBib screens forget a kept card (bankCardNo; code "0000"), the merchant edition a card repaid
		// from its terminal (pan, posCati: the cards cardbind/list shows; success "true")
		http.merchant("cardbind/delete", c -> {
			if (!c.has("pan")) {
				return c.account.creditCards.remove(c.get("bankCardNo")) == null ? refuse("no such card") : code("0000");
			}
			PayHost.Terminal term = host.terminalById(c.get("posCati"));
			boolean found = false;
			for (PayHost.Order o : host.orders) {
				if (term != null && term.customerNo.equals(c.account.customerNo) && term.id.equals(o.terminalId)
						&& "creditcard".equals(o.type) && c.get("pan").equals(o.phone)) {
					o.type = "creditcard-deleted";
					found = true;
				}
			}
			return found ? HostHttp.json("success", "true") : HostHttp.json("success", "false", "reason", "no such card");
		});
		http.merchant("paybackRecord", c -> {
			JSONArray list = new JSONArray();
			for (int i = host.orders.size() - 1; i >= 0; i--) {
				PayHost.Order o = host.orders.get(i);
				if ("creditcard".equals(o.type) && c.get("bankCardNo").equals(o.phone)
						&& c.account.customerNo.equals(host.merchantOf(o))) {
					list.put(HostHttp.json("payBackAmount", PayHost.yuan(o.amount), "createTime", o.time, "month",
							o.time.substring(0, 7), "status", "1".equals(o.status) ? "SUCCESS" : "0".equals(o.status)
									? "INIT" : "FAILED"));
				}
			}
			return code("0000", "object", list);
		});
		// the host keeps no activities nor articles: their lists are empty
		http.merchant("creditCardActivity/getRecommendActivitys", c -> code("0000", "object", new JSONArray()));
		http.merchant("article/articleList", c -> ret("0000", "SUCCESS", "object", new JSONArray()));
		http.merchant("creditCardActivity/getAllActivitys", c -> code("0000", "object", new JSONObject()));
		http.merchant("creditCardActivity/getActivityLabels", c -> code("0000", "object", new JSONObject()));

		// ---- ordering a reader (mes/)
		http.merchant("activity/posSale", c -> {
			if (!c.has("linkMan") || !c.has("sPhone") || !c.has("address")) {
				return HostHttp.json("success", "false", "reason", "contact, phone and address are needed");
			}
			c.account.posSales.add(HostHttp.json("status", "DISPATCHING", "linkMan", c.get("linkMan"), "phoneNo",
					c.get("sPhone"), "address", c.get("location") + c.get("address"), "expressType", "", "expressNo", ""));
			return HostHttp.json("success", "true");
		});
		http.merchant("activity/posSalesDetailPageJson", c -> {
			List<JSONObject> sales = c.account.posSales;
			if (sales.isEmpty()) {
				return HostHttp.json("success", "false", "reason", "no reader ordered");
			}
			return HostHttp.json("success", "true", "customerPosSale", sales.get(sales.size() - 1));
		});
		http.merchant("excellentCustomer/checkActivityMCC", c -> HostHttp.json("status", "TRUE", "content",
				HostHttp.json("isAct", "N", "mcc", "5411")));

		debitCardAndThaw(http, host);
		dataPlan(http, host);
		phoneTopUp(http, host);
		quickPay(http, host);
		transfer(http, host);
		// a payment code (wallet) scanned by the QR screen: an order of the merchant (responseCode 0413 done)
		http.merchant("trade", c -> {
			long fen = fen(c.get("amount"));
			if (fen <= 0 || !c.get("authCode").matches("[0-9]{16,24}")) {
				return HostHttp.json("responseCode", "0400", "responseMsg", "no amount or not a payment code");
			}
			PayHost.Order o = new PayHost.Order();
			o.id = host.nextId();
			o.orderNo = "QR" + o.id;
			o.customerNo = c.account.customerNo;
			o.amount = fen;
			o.type = "qr";
			o.phone = c.get("authCode");
			o.time = PayHost.now();
			host.orders.add(o);
			return HostHttp.json("responseCode", "0413", "responseMsg", "SUCCESS", "orderNo", o.orderNo);
		});
		fund(http, host);
		http.merchant("user/feedback", c -> c.has("content") ? ret("0000", "SUCCESS") : ret("0001", "no content"));
	}

	/** The merchant edition's debit card (mes/debitCard) and account thaw (mes/accountThaw) screens. */
	private static void debitCardAndThaw(final HostHttp http, final PayHost host) {
		http.merchant("debitCard/getMyDebitCard", c -> {
			JSONArray list = new JSONArray();
			PayHost.Account a = c.account;
			if (a.bankCardNo != null && a.bankCardNo.length() > 0) {
				String[] bank = HostData.bank(a.bankCardNo);
				list.put(HostHttp.json("id", cardId(a), "cardholder", nz(a.accountName), "idCardNo", nz(a.idNo),
						"accountType", "PRIVATE", "bankName", bank[1], "bankNo", bank[0].substring(1), "cardNo", a.bankCardNo,
						"cardType", "DEBIT", "province", nz(a.province), "city", nz(a.city), "areaCode", nz(a.cityCode),
						"subbranch", nz(a.branch), "subbranchCode", nz(a.cnapsNo), "clearingBankCode", nz(a.cnapsNo),
						"group", "1", "phone", a.phone, "priority", "1", "isChange",
						String.valueOf(a.cardChanges < 3).toUpperCase()));
			}
			return HostHttp.json("code", "00", "msg", "SUCCESS", "data", list);
		});
		http.open("debitCard/getDistrict", c -> HostHttp.json("code", "00", "msg", "SUCCESS", "data",
				HostData.districts(c.get("areaCode"))));
		http.open("debitCard/getSubbranch", c -> {
			String bankCode = c.get("bankCode").length() == 3 ? "0" + c.get("bankCode") : c.get("bankCode");
			JSONArray found = HostData.branches("", bankCode), data = new JSONArray();
			for (int i = 0; i < found.length(); i++) {
				String code = found.getJSONArray(i).getString(0), name = found.getJSONArray(i).getString(1);
				if (code.contains(c.get("areaCode")) && name.toLowerCase().contains(c.get("keyWord").toLowerCase())) {
					data.put(HostHttp.json("code", code, "name", name, "clearingBankCode", HostData.clearing(code)));
				}
			}
			return HostHttp.json("code", "00", "msg", "SUCCESS", "data", data);
		});
		http.merchant("debitCard/updateDebitCard", c -> {
			PayHost.Account a = c.account;
			String[] bank = HostData.bank(c.get("cardNo"));
			if (bank[1].length() == 0 || !"1".equals(bank[2]) || !bank[0].endsWith(c.get("bankNo"))) {
				return HostHttp.json("code", "01", "data", "the card is not a debit card of that bank");
			}
			if (!c.get("id").equals(cardId(a))) {
				return HostHttp.json("code", "01", "data", "no such card");
			}
			if (a.cardChanges >= 3) {
				return HostHttp.json("code", "01", "data", "the card was changed three times today");
			}
			a.cardChanges++;
			settle(a, c.get("cardNo"), bank[0], c.get("province"), c.get("city"), c.get("city"), c.get("subbranch"),
					c.get("subbranchCode"));
			return HostHttp.json("code", "00", "data", "SUCCESS");
		});
		http.merchant("accountThaw/getRistList", c -> {
			int page = c.has("currentPage") ? Integer.parseInt(c.get("currentPage")) : 1;
			JSONArray list = new JSONArray();
			for (JSONObject k : host.riskCases) {
				if (k.getString("customerNo").equals(c.account.customerNo)) {
					JSONObject shown = new JSONObject(k.toString());
					shown.remove("process");
					list.put(shown);
				}
			}
			// ten cases a page, pages from 1
			JSONArray onPage = new JSONArray();
			for (int i = (Math.max(page, 1) - 1) * 10; i < list.length() && onPage.length() < 10; i++) {
				onPage.put(list.get(i));
			}
			return HostHttp.json("code", onPage.length() == 0 && page > 1 ? "04" : "00", "msg", "SUCCESS", "data", onPage);
		});
		http.merchant("accountThaw/getAccountThawProcess", c -> {
			for (JSONObject k : host.riskCases) {
				if (k.getString("processInstanceId").equals(c.get("processInstanceId"))
						&& k.getString("customerNo").equals(c.account.customerNo)) {
					return HostHttp.json("code", "00", "msg", "SUCCESS", "data", k.getJSONArray("process"));
				}
			}
			return HostHttp.json("code", "01", "msg", "no such case");
		});
		http.merchant("accountThaw/applyAccountThaw", c -> {
			for (JSONObject k : host.riskCases) {
				if (k.getString("code").equals(c.get("code")) && k.getString("customerNo").equals(c.account.customerNo)) {
					if (!"WAITAUDIT".equals(k.getString("custRiskStatus"))) {
						return HostHttp.json("code", "01", "msg", "the case is not waiting for pictures");
					}
					if (!c.has("drawImgs")) {
						return HostHttp.json("code", "01", "msg", "no pictures");
					}
					k.put("custRiskStatus", "AUDITING");
					k.getJSONArray("process").put(HostHttp.json("operateTime", PayHost.now(), "isAgree", "Y", "operator",
							c.account.accountName, "remark", "pictures sent"));
					return HostHttp.json("code", "00", "msg", "SUCCESS");
				}
			}
			return HostHttp.json("code", "01", "msg", "no such case");
		});
	}

	/** The data plan top-up of the merchant edition (customerapp/vas). */
	private static void dataPlan(final HostHttp http, final PayHost host) {
		final String[][] plans = { { "10M", "3" }, { "30M", "5" }, { "100M", "10" }, { "500M", "30" } };
		http.merchant("vas/getDataPlan", c -> {
			String phone = c.get("phone");
			if (!phone.matches("1[3-9][0-9]{9}")) {
				return HostHttp.json("success", "false", "reason", "not a mobile phone number");
			}
			PayHost.Order o = new PayHost.Order();
			o.id = host.nextId();
			o.orderNo = "F" + host.randomHex(6);
			o.phone = phone;
			o.customerNo = c.account.customerNo;
			o.status = "0";
			o.type = "flow";
			o.time = PayHost.now();
			host.orders.add(o);
			JSONArray list = new JSONArray();
			for (String[] p : plans) {
				list.put(HostHttp.json("type", p[0], "price", p[1], "price_before", p[1]));
			}
			String supplier = phone.startsWith("13") && phone.charAt(2) >= '4' ? "CMCC" : phone.startsWith("18") ? "CUCC" : "CTCC";
			return HostHttp.json("success", "true", "data", HostHttp.json("resultCode", "00", "resultMsg", "SUCCESS",
					"supplier", supplier, "mobile", phone, "orderNo", o.orderNo, "showWord", supplier + " " + phone, "list", list));
		});
		http.merchant("vas/rechargeData", c -> {
			PayHost.Order o = host.orderByNo(c.get("orderNo"));
			if (o == null || !"flow".equals(o.type) || !c.account.customerNo.equals(o.customerNo)
					|| !c.get("phone").equals(o.phone)) {
				return HostHttp.json("success", "false", "reason", "no such order");
			}
			if (!"0".equals(o.status)) {
				return HostHttp.json("success", "false", "reason", "the order was already topped up");
			}
			for (String[] p : plans) {
				if (p[0].equals(c.get("parValue"))) {
					o.amount = Long.parseLong(p[1]) * 100;
					o.pan = p[0];
					o.status = "1";
					return HostHttp.json("success", "true", "reason", "SUCCESS");
				}
			}
			return HostHttp.json("success", "false", "reason", "no such plan");
		});
		http.merchant("vas/getPhoneDataPlanHistory", c -> {
			int page = c.has("page") ? Math.max(1, Integer.parseInt(c.get("page"))) : 1;
			int rows = c.has("rows") ? Integer.parseInt(c.get("rows")) : 10;
			JSONArray list = new JSONArray();
			int skip = (page - 1) * rows;
			for (int i = host.orders.size() - 1; i >= 0 && list.length() < rows; i--) {
				PayHost.Order o = host.orders.get(i);
				if (!"flow".equals(o.type) || !c.account.customerNo.equals(o.customerNo) || "0".equals(o.status)
						|| c.has("phone") && !c.get("phone").equals(o.phone) || skip-- > 0) {
					continue;
				}
				long at = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(o.time).getTime();
				list.put(HostHttp.json("orderNo", o.orderNo, "phone", o.phone, "parValue", o.pan, "cost",
						PayHost.yuan(o.amount), "sales", PayHost.yuan(o.amount), "createTime", at, "completedTime", o.time,
						"status", "SUCCESS", "partner", o.customerNo, "merchantId", o.customerNo, "id", String.valueOf(o.id)));
			}
			return HostHttp.json("success", "true", "data", HostHttp.json("rows", list));
		});
	}

	/** The KC account's balance in fen: its card top-ups (phone message 0045) less the phone top-ups paid from it. */
	static long kcBalance(PayHost host, PayHost.Account a) {
		long sum = 0;
		for (PayHost.Order o : host.orders) {
			sum += "kc".equals(o.type) && "1".equals(o.status) && a.customerNo.equals(host.merchantOf(o)) ? o.amount : 0;
		}
		for (JSONObject p : a.phoneCharges) {
			sum -= p.optLong("price");
		}
		return sum;
	}

	/** The price in fen of a phone top-up of parValue yuan from the KC account (0.5% off). */
	static long kcPrice(String parValue) {
		long fen = fen(parValue);
		return fen <= 0 ? -1 : fen - fen / 200;
	}

	/** The phone top-up (KC) account of both trees (customerapp/vas, resultCode "0" ok, "1" refused). */
	private static void phoneTopUp(final HostHttp http, final PayHost host) {
		http.merchant("vas/openvasforapp", c -> {
			if (c.account.kcOpen) {
				return HostHttp.json("resultCode", "1", "resultMsg", "the account is already open");
			}
			c.account.kcOpen = true;
			return HostHttp.json("resultCode", "0", "resultMsg", "SUCCESS");
		});
		// the merchant edition's entry to the top-up home: "Y" for the merchant itself (and its merchant number);
		// no screen of that tree reaches openvasforapp (UIKcXy hides its next step for both callers), so the account
		// that the entry lets the merchant into is open
		http.merchant("vas/validatebycustomerno", c -> {
			boolean own = c.account.customerNo.equals(c.get("customerNo")) && (!c.has("merchantId")
					|| c.get("merchantId").equals(HostHttp.merchantNo(c.account)));
			c.account.kcOpen |= own;
			return HostHttp.json("resultCode", "0", "resultMsg", "SUCCESS", "resultValue", own ? "Y" : "N");
		});
		http.merchant("vas/getbalancebycustomerno", c -> c.account.kcOpen
				? HostHttp.json("resultCode", "0", "resultMsg", "SUCCESS", "resultValue", PayHost.yuan(kcBalance(host, c.account)))
				: HostHttp.json("resultCode", "1", "resultMsg", "the account is not open"));
		http.merchant("vas/getprice", c -> {
			long price = kcPrice(c.get("parValue"));
			if (price < 0 || !c.get("phone").matches("1[3-9][0-9]{9}")) {
				return HostHttp.json("resultCode", "1", "resultMsg", "no such phone number or value");
			}
			return HostHttp.json("resultCode", "0", "resultMsg", "SUCCESS", "resultValue", PayHost.yuan(price));
		});
		http.merchant("vas/recharge", c -> {
			long price = kcPrice(c.get("parValue"));
			if (!c.account.kcOpen || price < 0 || !c.get("phone").matches("1[3-9][0-9]{9}")) {
				return HostHttp.json("resultCode", "1", "resultMsg", "no such phone number or value");
			}
			if (kcBalance(host, c.account) < price) {
				return HostHttp.json("resultCode", "1", "resultMsg", "insufficient balance");
			}
			c.account.phoneCharges.add(HostHttp.json("createDate", PayHost.now(), "phone", c.get("phone"), "parValue",
					c.get("parValue"), "price", price, "Status", "SUCCESS"));
			return HostHttp.json("resultCode", "0", "resultMsg", "SUCCESS");
		});
		HostHttp.Route history = c -> {
			boolean phones = c.path.endsWith("getphonechargehistory");
			List<JSONObject> all = new ArrayList<JSONObject>();
			if (phones) {
				for (JSONObject p : c.account.phoneCharges) {
					if (!c.has("phone") || c.get("phone").equals(p.getString("phone"))) {
						all.add(0, p);
					}
				}
			} else {
				for (PayHost.Order o : host.orders) {
					if ("kc".equals(o.type) && c.account.customerNo.equals(host.merchantOf(o))) {
						all.add(0, HostHttp.json("createDate", o.time, "bankCard", PayHost.mask(o.pan), "amount",
								PayHost.yuan(o.amount), "Status", "1".equals(o.status) ? "SUCCESS" : "FAILED"));
					}
				}
			}
			// pages from 0, ten records a page
			int page = c.has("page") ? Integer.parseInt(c.get("page").replaceAll("[^0-9]", "0")) : 0;
			JSONArray list = new JSONArray();
			for (int i = page * 10; i < all.size() && list.length() < 10; i++) {
				list.put(all.get(i));
			}
			return HostHttp.json("resultCode", "0", "resultMsg", "SUCCESS", "resultValue",
					HostHttp.json("totalNum", String.valueOf(all.size()), "totalObject", list));
		};
		http.merchant("vas/getphonechargehistory", history);
		http.merchant("vas/getmerchantchargehistory", history);
	}

	/**
	 * Quick pay of the KDBib screens (customerapp/fastPay): the payer's card details and phone place
	 * an order, an SMS code to that phone confirms it, and the card is charged like a consume; the
	 * card is then kept for that phone.
	 */
	private static void quickPay(final HostHttp http, final PayHost host) {
		http.merchant("fastPay/openFastPay", c -> {
			c.account.fastPayOpen = true;
			return HostHttp.json("result", "00");
		});
		http.merchant("fastPay/queryCardByPhone", c -> {
			JSONArray list = new JSONArray();
			Map<String, JSONObject> cards = c.account.fastCards.get(c.get("phone"));
			if (cards != null) {
				for (JSONObject card : cards.values()) {
					list.put(card);
				}
			}
			return HostHttp.json("cardList", list);
		});
		http.merchant("fastPay/checkBankMessage", c -> {
			String[] bank = HostData.bank(c.get("bankCardNo"));
			return bank[1].length() == 0 ? HostHttp.err("E96", "card not supported")
					: HostHttp.json("bankCode", bank[1], "bankName", bank[1]);
		});
		http.merchant("fastPay/deleteFastPayCard", c -> {
			for (Map<String, JSONObject> cards : c.account.fastCards.values()) {
				if (cards.remove(c.get("bankCardNo")) != null) {
					return HostHttp.json("result", "SUCCESS");
				}
			}
			return HostHttp.json("result", "FAILED");
		});
		http.merchant("fastPay/fastPayPlaceOrder", c -> {
			long fen = fen(c.get("amount"));
			String[] bank = HostData.bank(c.get("bankCardNo"));
			String why = !c.account.fastPayOpen ? "quick pay is not open" : fen <= 0 ? "no amount"
					: bank[1].length() == 0 ? "card not supported" : !c.has("payerMobNo") ? "no phone number" : null;
			if (why != null) {
				return HostHttp.json("handlerResult", "FAILED", "responseMsg", why, "errorMsg", why);
			}
			JSONObject order = HostHttp.json("outOrderId", "Q" + host.nextId(), "tradeOrderCode", "T" + host.randomHex(6),
					"fen", fen, "amount", PayHost.yuan(fen), "bankCardNo", c.get("bankCardNo"), "phone", c.get("payerMobNo"),
					"status", "INIT", "createTime", PayHost.now(), "card", HostHttp.json("certNo", c.get("certNo"), "CVN2",
							c.get("CVN2"), "bankCardNo", c.get("bankCardNo"), "expireMonth", c.get("expireMonth"), "expireYear",
							c.get("expireYear"), "payerName", c.get("payerName"), "bankCode", bank[1]));
			c.account.fastOrders.add(order);
			http.sendCode(c.get("payerMobNo"));
			return HostHttp.json("handlerResult", "SUCCESS", "outOrderId", order.getString("outOrderId"), "tradeOrderCode",
					order.getString("tradeOrderCode"));
		});
		http.merchant("fastPay/fastPay", c -> {
			JSONObject order = null;
			for (JSONObject o : c.account.fastOrders) {
				order = o.getString("outOrderId").equals(c.get("outOrderId")) ? o : order;
			}
			String why = order == null ? "no such order" : !"INIT".equals(order.getString("status")) ? "the order is closed"
					: !http.codeIs(order.getString("phone"), c.get("verifyCode")) ? "wrong code" : null;
			if (why == null && host.balance(order.getString("bankCardNo")) < order.getLong("fen")) {
				order.put("status", "FAILED");
				why = "insufficient funds";
			}
			if (why != null) {
				return HostHttp.json("handlerResult", "FAILED", "responseMsg", why, "errorMsg", why);
			}
			host.credit(order.getString("bankCardNo"), -order.getLong("fen"));
			order.put("status", "SUCCESS");
			host.smsCodes.remove(order.getString("phone"));
			Map<String, JSONObject> cards = c.account.fastCards.get(order.getString("phone"));
			if (cards == null) {
				cards = new java.util.LinkedHashMap<String, JSONObject>();
				c.account.fastCards.put(order.getString("phone"), cards);
			}
			cards.put(order.getString("bankCardNo"), order.getJSONObject("card"));
			return HostHttp.json("handlerResult", "SUCCESS");
		});
		http.merchant("fastPay/fastPayOrderQuery", c -> {
			List<JSONObject> all = c.account.fastOrders;
			int page = c.has("page") ? Math.max(1, Integer.parseInt(c.get("page").replaceAll("[^0-9]", "0"))) : 1;
			JSONArray list = new JSONArray();
			for (int i = all.size() - 1 - (page - 1) * 10; i >= 0 && list.length() < 10; i--) {
				JSONObject o = all.get(i);
				list.put(HostHttp.json("amount", o.getString("amount"), "bankCardNo", PayHost.mask(o.getString("bankCardNo")),
						"createTime", o.getString("createTime"), "status", o.getString("status")));
			}
			return HostHttp.json("page", String.valueOf(Math.max(1, (all.size() + 9) / 10)), "orderList", list);
		});
	}

	/**
	 * Card-to-card transfer of the KDBib screens (KKTURN_URL findBankName, transferMoney; mes/
	 * getListByStr, transferHistory; resultCode "0" done, "1" refused): the payer's card (read by
	 * the reader) pays the amount in fen to the receiver's card.
	 */
	private static void transfer(final HostHttp http, final PayHost host) {
		http.open("findBankName", c -> {
			String name = HostData.bank(c.get("receiverBankCard"))[1];
			return HostHttp.json("receiverBankName", name.length() == 0 ? "null" : name);
		});
		http.merchant("getListByStr", c -> {
			JSONArray list = new JSONArray();
			List<String> seen = new ArrayList<String>();
			for (int i = c.account.transfers.size() - 1; i >= 0; i--) {
				JSONObject t = c.account.transfers.get(i);
				String card = t.getString("receiverBankcardNo");
				if (card.startsWith(c.get("receiverBankCard")) && !seen.contains(card)) {
					seen.add(card);
					list.put(HostHttp.json("receiverName", t.getString("receiverName"), "receiverBankCard", card,
							"receiverBankName", HostData.bank(card)[1]));
				}
			}
			return HostHttp.json("resultCode", "0", "totalNum", String.valueOf(list.length()), "totalObject", list);
		});
		http.merchant("transferMoney", c -> {
			long fen = c.get("amount").matches("[0-9]+") ? Long.parseLong(c.get("amount")) : -1;
			String payer = c.get("payerBankCard"), receiver = c.get("receiverBankCard");
			String why = fen <= 0 ? "no amount" : HostData.bank(receiver)[1].length() == 0 ? "receiving card not supported"
					: payer.length() < 13 ? "no paying card" : host.balance(payer) < fen ? "insufficient funds" : null;
			c.account.transfers.add(HostHttp.json("amount", PayHost.yuan(Math.max(fen, 0)), "result", why == null ? "0000" : "ZZ01",
					"payerBankcardNo", PayHost.mask(payer), "receiverBankcardNo", receiver, "receiverName",
					c.get("receiverName"), "time", PayHost.now()));
			if (why != null) {
				return HostHttp.json("resultCode", "1", "resultMsg", why);
			}
			host.credit(payer, -fen);
			host.credit(receiver, fen);
			return HostHttp.json("resultCode", "0", "resultMsg", "SUCCESS");
		});
		http.merchant("transferHistory", c -> {
			List<JSONObject> all = c.account.transfers;
			// pages from 0, ten records a page
			int page = c.has("pageNo") ? Integer.parseInt(c.get("pageNo").replaceAll("[^0-9]", "0")) : 0;
			JSONArray list = new JSONArray();
			for (int i = all.size() - 1 - page * 10; i >= 0 && list.length() < 10; i--) {
				list.put(all.get(i));
			}
			return HostHttp.json("resultCode", "0", "totalNum", String.valueOf(all.size()), "totalObject", list);
		});
	}

	/** The amount in the wealth product, in fen: the buys not revoked less the sells. */
	static long invested(PayHost.Account a) {
		long sum = 0;
		for (JSONObject b : a.fundBuys) {
			sum += "REVOKED".equals(b.optString("orderStatus")) ? 0 : b.optLong("fen");
		}
		for (JSONObject x : a.fundSells) {
			sum -= x.optLong("fen");
		}
		return sum;
	}

	/**
	 * The wealth product of both editions (customerapp/fund): the merchant buys from the money it
	 * can withdraw (zztx) and sells back to its settlement card; a buy of today can be revoked. The
	 * host pays no interest: the interest figures and the profit list stay empty.
	 */
	private static void fund(final HostHttp http, final PayHost host) {
		http.merchant("fund/open", c -> {
			if (c.account.fundOpen) {
				return HostHttp.json("result", "ERROR", "reason", "already signed");
			}
			c.account.fundOpen = true;
			return HostHttp.json("result", "SUCCESS");
		});
		http.merchant("fund/getcustomerinfo", c -> {
			String avail = PayHost.yuan(Math.max(0, available(host, c.account)));
			return HostHttp.json("totalAmount", PayHost.yuan(invested(c.account)), "totalInterest", "0.00",
					"yestodayInterest", "0.00", "tenThousandToday", "0.00", "incomeThisWeek", "0.00", "incomeThisMonth", "0.00",
					"transitBalance", avail, "availableTransitBalance", avail, "investAmount", PayHost.yuan(invested(c.account)),
					"earningsTime", today(1) + "&" + today(2), "autoStatus", c.account.fundAuto, "depositStatus",
					c.account.fundOpen ? "1" : "0");
		});
		http.merchant("fund/getbuyinfo", c -> HostHttp.json("availableTransitBalance",
				PayHost.yuan(Math.max(0, available(host, c.account))), "earningsTime", today(1) + "&" + today(2), "accountTime",
				today(1), "investAmount", PayHost.yuan(invested(c.account))));
		http.merchant("fund/tobuy", c -> {
			long fen = fen(c.get("buyAmount"));
			if (!c.account.fundOpen) {
				return HostHttp.json("result", "ERROR", "reason", "the product is not open");
			}
			if (fen <= 0 || fen > available(host, c.account)) {
				return HostHttp.json("result", "ERROR", "reason", "the amount exceeds the available balance");
			}
			c.account.fundBuys.add(HostHttp.json("orderCode", "B" + host.nextId(), "createTime", PayHost.now(), "fen", fen,
					"amount", PayHost.yuan(fen), "orderStatus", "SUCCESS", "allowCancel", "Y"));
			return HostHttp.json("result", "SUCCESS");
		});
		http.merchant("fund/cancelorder", c -> {
			for (JSONObject b : c.account.fundBuys) {
				if (b.getString("orderCode").equals(c.get("orderCode")) && "SUCCESS".equals(b.getString("orderStatus"))
						&& b.getString("createTime").startsWith(today(0)) && b.optLong("fen") <= invested(c.account)) {
					b.put("orderStatus", "REVOKED").put("allowCancel", "N").put("revokeReason", c.get("revokeReason"));
					return HostHttp.json("result", "SUCCESS");
				}
			}
			return HostHttp.json("result", "ERROR", "reason", "only a buy of today can be revoked");
		});
		http.merchant("fund/getsellinfo", c -> {
			JSONArray cards = new JSONArray();
			if (c.account.bankCardNo != null && c.account.bankCardNo.length() > 0) {
				cards.put(settleCard(c.account));
			}
			return HostHttp.json("investAmount", PayHost.yuan(invested(c.account)), "accountTime", today(1), "cardList", cards);
		});
		http.merchant("fund/tosell", c -> {
			long fen = fen(c.get("sellAmount"));
			if (fen <= 0 || fen > invested(c.account)) {
				return HostHttp.json("result", "ERROR", "reason", "the amount exceeds the investment");
			}
			c.account.fundSells.add(HostHttp.json("orderCode", "S" + host.nextId(), "createTime", PayHost.now(), "fen", fen,
					"amount", PayHost.yuan(fen), "orderStatus", "SUCCESS"));
			for (JSONObject b : c.account.fundBuys) {
				b.put("allowCancel", "N");
			}
			return HostHttp.json("result", "SUCCESS");
		});
		http.merchant("fund/getautobuy", c -> HostHttp.json("result", "SUCCESS", "autoStatus", c.account.fundAuto));
		http.merchant("fund/setautobuy", c -> {
			if (!"ON".equals(c.get("autoStatus")) && !"OFF".equals(c.get("autoStatus"))) {
				return HostHttp.json("result", "ERROR", "reason", "autoStatus is ON or OFF", "autoStatus", c.account.fundAuto);
			}
			c.account.fundAuto = c.get("autoStatus");
			return HostHttp.json("result", "SUCCESS", "autoStatus", c.account.fundAuto, "availableTransitBalance",
					PayHost.yuan(Math.max(0, available(host, c.account))), "earningsTime", today(1) + "&" + today(2));
		});
		HostHttp.Route list = c -> {
			boolean sells = c.path.endsWith("getselllist");
			List<JSONObject> all = sells ? c.account.fundSells : c.account.fundBuys;
			String after = sells ? c.get("sellOrderCode") : c.get("orderCode");
			JSONArray out = new JSONArray();
			boolean started = after.length() == 0;
			for (int i = all.size() - 1; i >= 0 && out.length() < 10; i--) {
				JSONObject o = all.get(i);
				if (started) {
					JSONObject shown = new JSONObject(o.toString());
					shown.remove("fen");
					out.put(shown);
				}
				started |= o.getString("orderCode").equals(after);
			}
			return HostHttp.json(sells ? "sellList" : "incomeList", out);
		};
		http.merchant("fund/getselllist", list);
		http.merchant("fund/getincomelist", list);
		http.merchant("fund/userprofitlist", c -> HostHttp.json("userprofitlist", new JSONArray()));
	}

	private static void settle(PayHost.Account a, String cardNo, String bankCode, String province, String city,
			String cityCode, String branch, String cnapsNo) throws Exception {
		if (a.bankCardNo != null && a.bankCardNo.length() > 0) {
			a.cardChangeLog.add(HostHttp.json("createDate", PayHost.now(), "status", "TRUE", "bankAccountNameOld",
					nz(a.accountName), "bankAccountNoOld", PayHost.mask(a.bankCardNo), "bankNameOld", HostData.bank(a.bankCardNo)[1],
					"bankAccountNameNew", nz(a.accountName), "bankAccountNoNew", PayHost.mask(cardNo), "bankNameNew",
					HostData.bank(cardNo)[1]));
		}
		a.bankCardNo = cardNo;
		a.bankCode = bankCode;
		a.province = province;
		a.city = city;
		a.cityCode = cityCode;
		a.branch = branch;
		a.cnapsNo = cnapsNo;
	}

	static String cardId(PayHost.Account a) {
		return "SC" + a.customerNo;
	}

	private static JSONObject settleCard(PayHost.Account a) throws Exception {
		String[] bank = HostData.bank(a.bankCardNo);
		return HostHttp.json("cardId", cardId(a), "cardNo", PayHost.mask(a.bankCardNo), "cardType", "PRIVATE",
				"bankName", bank[1], "issuer", bank[1], "accountName", nz(a.accountName), "area",
				nz(a.province) + " " + nz(a.city), "branchBank", nz(a.branch));
	}

	static String nz(String s) {
		return s == null ? "" : s;
	}
}
