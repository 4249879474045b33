/*
 * Stand-in for the payment host (part of PayHost, served by HostHttp): the HTTP services around a
 * payment. The merchant's readers (their names and Bluetooth addresses as the set-up screen
 * reports them), the fee and product information of the amount screens.
 */
package com.rennemex.host;

import org.json.JSONArray;
import org.json.JSONObject;

final class HostPay {

	/** The reader models the app knows by name (DevizeType), longest first where one starts another. */
	private static final String[] MODELS = { "TYhestia711", "M188", "M35P", "M35p", "C821E", "C821e", "LD18", "ME30",
			"TY633", "MF60", "I21B", "Qpos", "A19", "P27", "N38", "M35", "C821", "M18", "M7", "TY", "MF", "IC", "DL" };

	private HostPay() {
	}

	/** The model a reader's name starts with, "" when none. */
	static String model(String posName) {
		for (String m : MODELS) {
			if (posName != null && posName.startsWith(m)) {
				return m;
			}
		}
		return "";
	}

	static void routes(final HostHttp http, final PayHost host) throws Exception {
		http.merchant("machineBind/updateUUidAndName", c -> {
			PayHost.Terminal t = host.terminalsBySn.get(c.get("sn"));
			if (t == null || !t.customerNo.equals(c.account.customerNo)) {
				return HostHttp.json("success", "false", "reason", "device not bound to this merchant");
			}
			t.uuid = c.get("uuid");
			t.posName = c.get("posName");
			return HostHttp.json("success", "true");
		});
		http.merchant("pos/getshopposinfonew", c -> {
			JSONArray list = new JSONArray();
			for (PayHost.Terminal t : host.terminalsBySn.values()) {
				if (t.customerNo.equals(c.account.customerNo)) {
					list.put(HostHttp.json("type", model(t.posName), "posName", t.posName, "posSn", t.sn, "posMac", t.uuid,
							"uuid", t.uuid, "isActivitySn", "N", "effectTime", "", "expireTime", ""));
				}
			}
			return HostHttp.json("errCode", "00", "posList", list);
		});
		HostHttp.Route fees = c -> HostAccounts.ret("0000", "SUCCESS", "object", HostHttp.json("productType",
				c.get("productType"), "singleLowerLimit", "10.00", "singleUpperLimit", "50000.00", "singleLimit", "50000.00",
				"enableT0BalanceCheck", "false", "cardRate", String.valueOf(HostAccounts.CARD_RATE), "upperLimitFee", "",
				"lowerLimitFee", "", "computeMode", "", "settleType", "T1", "settleDate", HostAccounts.today(1),
				"settleDayT1", HostAccounts.today(1), "settleWeek", ""));
		JSONObject noSession = HostAccounts.ret("0001", "not logged in");
		http.merchant("getCustomerFeeInfo_pos", noSession, fees);
		http.merchant("getCustomerFeeInfo", noSession, fees);
		http.merchant("user/getProductType", c -> HostAccounts.ret("0000", "SUCCESS", "object",
				HostHttp.json("productType", "MD")));
	}
}
