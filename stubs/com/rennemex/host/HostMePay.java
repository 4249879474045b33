/*
 * Stand-in for the payment host (part of PayHost, served by HostHttp): the merchant edition's
 * HTTP services around its reader trades. revokeCheck checks the operator's password before a
 * void (success "true", "04" for a wrong one); recharge/check takes "phone|amount" and opens the
 * top-up order the recharge trade pays (its number as externalId, the amount charged as
 * realCharge); rlc/as answers the state of the merchant's limit raise application as a bare code
 * ("03" none, "00" waiting), rlc/rl takes one (three ID card pictures: cardFront, cardBack,
 * cardHolder) and answers "00", or "E2" when a picture is missing. order/queryOrders lists the
 * reader orders of a terminal of the merchant (merchantCode, terminalNO), newest first, ten a page
 * (queryOrdersMore: the page after orderId), with the count and sum of the paid ones; an order's
 * number is its reference number, which a re-signature sends in field 37. bankcard/bankCardInfo
 * answers busData "result|bank code|bank name" for a card number (result "Y" a credit card of a
 * known bank, "D" a debit card, "N" an unknown bank);
 * cardbind/list lists the credit cards repaid from a terminal (posCati) of the merchant;
 * recharge/order lists the phone top-ups paid on a terminal (posCati), chargeStatus "2" paid.
 */
package com.rennemex.host;

import org.json.JSONArray;
import org.json.JSONObject;

final class HostMePay {

	private HostMePay() {
	}

	static void routes(HostHttp http, final PayHost host) {
		http.open("revokeCheck", c -> {
			for (PayHost.Session s : host.sessions.values()) {
				if (s.operatorCode.equals(c.get("operatorCode")) && s.account.passwordIs(c.get("pwd"))) {
					return new JSONObject().put("success", "true");
				}
			}
			return new JSONObject().put("success", "04").put("reason", "wrong password");
		});
		http.open("recharge/check", c -> {
			String[] p = c.get("msg").split("\\|");
			if (p.length < 2 || !p[0].matches("1\\d{10}") || !p[1].matches("\\d+(\\.\\d+)?")) {
				return new JSONObject().put("success", "false").put("reason", "phone number or amount not accepted");
			}
			PayHost.Order o = new PayHost.Order();
			o.id = host.nextId();
			o.orderNo = "R" + o.id;
			o.phone = p[0];
			o.amount = Math.round(Double.parseDouble(p[1]) * 100);
			o.status = "0";
			o.type = "recharge";
			o.time = PayHost.now();
			o.terminalId = "";
			host.orders.add(o);
			return new JSONObject().put("success", "true").put("externalId", o.orderNo).put("realCharge", PayHost.yuan(o.amount));
		});
		HostHttp.Route orders = c -> {
			PayHost.Terminal term = host.terminalById(c.get("terminalNO"));
			if (term == null || !term.customerNo.equals(c.get("merchantCode"))) {
				return new JSONObject().put("success", "false").put("reason", "device not bound");
			}
			long before = c.has("orderId") ? Long.parseLong(c.get("orderId")) : Long.MAX_VALUE;
			JSONArray list = new JSONArray();
			long sum = 0;
			int paid = 0;
			for (int i = host.orders.size() - 1; i >= 0; i--) {
				PayHost.Order o = host.orders.get(i);
				if (!term.id.equals(o.terminalId) || o.rrn == null) {
					continue;
				}
				if ("1".equals(o.status)) {
					paid++;
					sum += o.amount;
				}
				if (o.id >= before || list.length() == 10) {
					continue;
				}
				list.put(new JSONObject().put("orderId", String.valueOf(o.id)).put("orderNo", o.rrn)
						.put("batchNo", o.batchNo).put("traceNo", o.trace).put("businessType", "nfc".equals(o.type) ? "NFC_YHK" : o.type)
						.put("orderTime", o.time).put("amount", PayHost.yuan(o.amount)).put("cardNo", PayHost.mask(o.pan))
						.put("realCardNo", o.pan).put("signStatus", o.signStatus)
						.put("orderStatus", "1".equals(o.status) ? "SUCCESS" : "3".equals(o.status) ? "REPEAL" : "FAIL"));
			}
			return new JSONObject().put("success", "true").put(c.has("orderId") ? "orderTodayMoreInfo" : "orderTodayInfo",
					new JSONObject().put("todayCount", String.valueOf(paid)).put("todaySum", PayHost.yuan(sum))
					.put("creditDayLeft", PayHost.yuan(Math.max(0, 5000000 - sum))).put("creditMonthLeft", PayHost.yuan(50000000))
					.put("orderList", list));
		};
		http.open("order/queryOrders", orders);
		http.open("queryOrdersMore", orders);
		http.open("bankcard/bankCardInfo", c -> {
			String[] bank = HostData.bank(c.get("bankCardNo"));
			String result = bank[1].length() == 0 ? "N" : "2".equals(bank[2]) ? "Y" : "D";
			return new JSONObject().put("success", "true").put("businessType", c.get("businessType"))
					.put("busData", result + "|" + bank[0] + "|" + bank[1]);
		});
		http.merchant("cardbind/list", c -> {
			PayHost.Terminal term = host.terminalById(c.get("posCati"));
			JSONArray list = new JSONArray();
			java.util.Set<String> seen = new java.util.HashSet<String>();
			for (PayHost.Order o : host.orders) {
				if (term != null && term.customerNo.equals(c.account.customerNo) && term.id.equals(o.terminalId)
						&& "creditcard".equals(o.type) && seen.add(o.phone)) {
					list.put(new JSONObject().put("cardNo", o.phone).put("bankName", HostData.bank(o.phone)[1]));
				}
			}
			return new JSONObject().put("success", "true").put("data", list);
		});
		http.open("recharge/order", c -> {
			JSONArray list = new JSONArray();
			for (PayHost.Order o : host.orders) {
				if ("recharge".equals(o.type) && o.terminalId.length() > 0 && o.terminalId.equals(c.get("posCati"))) {
					list.put(new JSONObject().put("phoneNo", o.phone).put("rechargeAmount", PayHost.yuan(o.amount))
							.put("realAmount", PayHost.yuan(o.amount)).put("chargeStatus", "1".equals(o.status) ? "2" : "3")
							.put("createTime", o.time));
				}
			}
			return new JSONObject().put("success", "true").put("data", list);
		});
		http.merchant("rlc/as", c -> host.raiseLimitApplications.contains(c.account.customerNo) ? "00" : "03");
		http.merchant("rlc/rl", c -> {
			for (String part : new String[] { "cardFront", "cardBack", "cardHolder" }) {
				if (!c.files.containsKey(part)) {
					return "E2";
				}
			}
			host.raiseLimitApplications.add(c.account.customerNo);
			return "00";
		});
	}
}
