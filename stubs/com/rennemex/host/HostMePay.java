/*
 * Stand-in for the payment host (part of PayHost, served by HostHttp): the merchant edition's
 * HTTP services around its reader trades. revokeCheck checks the operator's password before a
 * void (success "true", "04" for a wrong one); recharge/check takes "phone|amount" and opens the
 * top-up order the recharge trade pays (its number as externalId, the amount charged as
 * realCharge); rlc/as answers the state of the merchant's limit raise application as a bare code
 * ("03" none, "00" waiting), rlc/rl takes one (three ID card pictures: cardFront, cardBack,
 * cardHolder) and answers "00", or "E2" when a picture is missing.
 */
package com.rennemex.host;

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
