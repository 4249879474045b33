/*
 * Stand-in for the payment host (part of PayHost, served by HostHttp): the HTTP services around a
 * payment. The merchant's readers (their names and Bluetooth addresses as the set-up screen
 * reports them; the model from the host's stock, else from the name), the fee and product
 * information of the amount screens, and the M188 reader's trade over HTTP (bb/si set-up, bb/tr
 * consume, bb/rv void, bb/sign signature, the Lsy cashier's bbp/ alike; mes/, session by lk;
 * customerapp/mobile/recharge phone top-up), and the card check before the PIN of a credit card
 * consume (validCreditAndBank). A bb/tr
 * swipe carries track 2 encrypted by the reader (triple DES CBC under the reader's track key,
 * WisePadController.trackKey of the reader stand-in, the swipe's random number as start vector);
 * a chip trade its TLV (57 or 5A, 9F02). The PIN block (ISO format 0) comes triple DES encrypted
 * under the key uuid + last 4 digits of the random + "FFFF" (read as hex, a non-hex character
 * as 0, as the app's ISO8583Utile does). The consume takes the amount from the card like the
 * ISO 8583 purchase, in the same order store.
 */
package com.rennemex.host;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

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
					list.put(HostHttp.json("type", host.models.getOrDefault(t.sn, model(t.posName)), "posName", t.posName, "posSn", t.sn, "posMac", t.uuid,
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
		// the host keeps no consume categories nor swipe plans: the amount screen shows neither
		http.merchant("consumeCategory", c -> HostAccounts.ret("0000", "SUCCESS", "object", HostHttp.json("isShow", "N",
				"cityCode", c.get("cityCode"), "list", new JSONArray())));
		http.merchant("jump/getJumpInfo", c -> HostAccounts.ret("0000", "SUCCESS", "object", HostHttp.json("isAllow", "N")));
		http.merchant("user/getProductType", c -> HostAccounts.ret("0000", "SUCCESS", "object",
				HostHttp.json("productType", "MD")));
		HostHttp.Route signIn = c -> {
			PayHost.Terminal t = host.terminalsBySn.get(c.get("s"));
			if (t == null || !t.customerNo.equals(c.account.customerNo)) {
				return HostHttp.json("resultCode", "01", "resultMsg", "device not bound to this merchant");
			}
			return HostHttp.json("resultCode", "00", "resultMsg", "SUCCESS", "result",
					HostHttp.json("posCati", t.id, "shopNo", t.merchantId));
		};
		HostHttp.Route trade = c -> {
			try {
				return bbTrade(host, c.account, c.path, new JSONObject(c.get("da")));
			} catch (Exception e) {
				return HostHttp.json("resultCode", "01", "resultMsg", "bad trade data: " + e.getMessage(), "result",
						HostHttp.json("resultcode", "01", "resultMsg", "bad trade data"));
			}
		};
		HostHttp.Route sign = c -> {
			JSONObject da = new JSONObject(c.get("da"));
			PayHost.Order o = host.orderByNo(da.optString("externalId"));
			if (o == null || !c.account.customerNo.equals(host.merchantOf(o))) {
				return HostHttp.json("resultCode", "25", "resultMsg", "no such order");
			}
			o.signPic = da.optString("picData");
			o.signStatus = "1";
			return HostHttp.json("resultCode", "00", "resultMsg", "SUCCESS");
		};
		// the Lsy cashier's M188 flow (bbp/) sends the same requests as the reader's own (bb/)
		for (String p : new String[] { "bb/", "bbp/" }) {
			http.merchant(p + "si", signIn);
			http.merchant(p + "tr", trade);
			http.merchant(p + "sign", sign);
		}
		http.merchant("bb/rv", trade);
		http.merchant("mobile/recharge", trade);
		// the card check before the PIN of a credit card consume (business type 92): resultCode "00" a
		// credit card of a known bank, "01" a bank not served, "02" not a credit card
		http.open("validCreditAndBank", c -> {
			String[] bank = HostData.bank(c.get("cardNo"));
			return HostHttp.json("code", "00", "msg", "SUCCESS", "resultCode",
					bank[1].length() == 0 ? "01" : "2".equals(bank[2]) ? "00" : "02");
		});
	}

	/**
	 * An M188 trade of the card in da on the merchant's terminal posCati: a consume (bb/tr, bbp/tr), a
	 * phone top-up of phoneNumber (mobile/recharge) or the void of the card's consume whose reference
	 * number is externalId (bb/rv: the amount goes back to the card).
	 */
	private static JSONObject bbTrade(PayHost host, PayHost.Account a, String path, JSONObject da) throws Exception {
		PayHost.Terminal t = host.terminalById(da.optString("posCati"));
		if (t == null || !t.customerNo.equals(a.customerNo)) {
			return HostHttp.json("resultCode", "01", "resultMsg", "not this merchant's terminal", "result",
					HostHttp.json("resultcode", "01", "resultMsg", "not this merchant's terminal"));
		}
		String pan, tlv = "";
		long amount;
		String random = da.optString("random");
		if ("Y".equals(da.optString("ICFlag"))) {
			Map<String, String> card = HostIso8583.tlv(da.optString("TLV"));
			pan = card.containsKey("5A") ? card.get("5A").replace("F", "")
					: card.containsKey("57") ? card.get("57").split("D")[0] : card.get("C4");
			amount = card.containsKey("9F02") ? Long.parseLong(card.get("9F02")) : Long.parseLong(da.optString("amount", "0"));
			if (random.length() == 0 && card.containsKey("C3")) {
				random = card.get("C3");
			}
		} else {
			String track2 = HostIso8583.hex(tdes(com.bbpos.wisepad.WisePadController.trackKey,
					HostIso8583.unhex(da.optString("track2")), HostIso8583.unhex(random), false));
			pan = track2.split("D")[0];
			amount = Long.parseLong(da.optString("amount", "0"));
		}
		String code = "00";
		PayHost.Order o = "bb/rv".equals(path) ? host.orderByRrn(t, da.optString("externalId")) : null;
		if (pan == null || pan.length() < 13) {
			code = "14";
		} else if (da.optString("pin").length() > 0 && !pinBlockFits(da.optString("pin"), pan,
				da.optString("uuid") + random.substring(Math.max(0, random.length() - 4)) + "FFFF")) {
			code = "55";
		} else if ("bb/rv".equals(path)) {
			code = o == null || !pan.equals(o.pan) ? "25" : "1".equals(o.status) ? "00" : "12";
		} else if (amount <= 0) {
			code = "13";
		} else if (host.balance(pan) < amount) {
			code = "51";
		}
		JSONObject result = HostHttp.json("responseCode", code, "TLV", "");
		if ("00".equals(code) && o != null) {
			o.status = "3";
			host.credit(pan, o.amount);
		} else if ("00".equals(code)) {
			host.credit(pan, -amount);
			o = host.newOrder(t, pan, amount, "", "000000",
					"mobile/recharge".equals(path) ? da.optString("phoneNumber") : null);
		}
		if ("00".equals(code)) {
			String day = new SimpleDateFormat("MMdd").format(new Date());
			result.put("externalId", o.rrn).put("dateSettlement", day).put("settleData", day);
		}
		if ("Y".equals(da.optString("ICFlag"))) {
			result.put("TLV", "8A02" + HostIso8583.hex(code.getBytes(PayHost.LATIN1)));
		}
		return HostHttp.json("resultCode", "00", "resultMsg", "SUCCESS", "result", result);
	}

	/** The encrypted PIN block decrypts to an ISO format 0 block of this card (4 to 12 digits, F-padded). */
	private static boolean pinBlockFits(String encrypted, String pan, String keyText) throws Exception {
		byte[] key = new byte[16];
		for (int i = 0; i < 16 && 2 * i + 1 < keyText.length(); i++) {
			key[i] = (byte) (Math.max(0, Character.digit(keyText.charAt(2 * i), 16)) << 4
					| Math.max(0, Character.digit(keyText.charAt(2 * i + 1), 16)));
		}
		byte[] block = tdes(key, HostIso8583.unhex(encrypted), null, false);
		String digits = pan.substring(0, pan.length() - 1);
		byte[] panBlock = HostIso8583.unhex("0000" + digits.substring(digits.length() - 12));
		for (int i = 0; i < 8; i++) {
			block[i] ^= panBlock[i];
		}
		String clear = HostIso8583.hex(block);
		int n = Integer.parseInt(clear.substring(0, 2), 16);
		// Only the block's form is checked: any PIN of 4 to 12 digits passes, since no PIN is on
		// file to compare with, unlike a card issuer, which checks the PIN itself.
		return n >= 4 && n <= 12 && clear.substring(2, 2 + n).matches("[0-9]+") && clear.substring(2 + n).matches("F*");
	}

	/** Two-key triple DES (K1 K2 K1), ECB, or CBC when iv is given. */
	static byte[] tdes(byte[] key16, byte[] data, byte[] iv, boolean encrypt) throws Exception {
		byte[] k = new byte[24];
		System.arraycopy(key16, 0, k, 0, 16);
		System.arraycopy(key16, 0, k, 16, 8);
		Cipher c = Cipher.getInstance(iv == null ? "DESede/ECB/NoPadding" : "DESede/CBC/NoPadding");
		int mode = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
		if (iv == null) {
			c.init(mode, new SecretKeySpec(k, "DESede"));
		} else {
			c.init(mode, new SecretKeySpec(k, "DESede"), new IvParameterSpec(iv));
		}
		return c.doFinal(data);
	}
}
