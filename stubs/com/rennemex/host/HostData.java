/*
 * Stand-in for the payment host (part of PayHost): the little reference data it answers from, a
 * few card BINs with their banks, cities of a province and the branches of a bank in them.
 */
package com.rennemex.host;

import org.json.JSONArray;
import org.json.JSONObject;

final class HostData {

	/** BIN prefix, bank code, bank name, card kind ("1" debit, "2" credit) */
	private static final String[][] BINS = {
			{ "622202", "0102", "ICBC", "1" }, { "622848", "0103", "ABC", "1" }, { "621661", "0104", "BOC", "1" },
			{ "621700", "0105", "CCB", "1" }, { "622588", "0308", "CMB", "1" }, { "625802", "0308", "CMB", "2" },
			{ "438088", "0105", "CCB", "2" }, { "524094", "0104", "BOC", "2" } };

	/** province code, city code, city name */
	private static final String[][] CITIES = {
			{ "110000", "110100", "Beijing" }, { "310000", "310100", "Shanghai" }, { "440000", "440100", "Guangzhou" },
			{ "440000", "440300", "Shenzhen" }, { "330000", "330100", "Hangzhou" }, { "330000", "330200", "Ningbo" } };

	/** The bank of a card number: code, name, kind; an unknown BIN gives "0000", "", "1". */
	static String[] bank(String pan) {
		for (String[] b : BINS) {
			if (pan != null && pan.startsWith(b[0])) {
				return new String[] { b[1], b[2], b[3] };
			}
		}
		return new String[] { "0000", "", "1" };
	}

	static JSONArray cities(String provinceCode) throws Exception {
		JSONArray a = new JSONArray();
		for (String[] c : CITIES) {
			if (c[0].equals(provinceCode)) {
				a.put(new JSONObject().put("code", c[1]).put("name", c[2]));
			}
		}
		return a;
	}

	/** [branch code, branch name] for the bank (by name or code) in each city. */
	static JSONArray branches(String bankName, String bankCode) {
		JSONArray a = new JSONArray();
		for (String[] b : BINS) {
			if ((b[2].equalsIgnoreCase(bankName) || b[1].equals(bankCode)) && "1".equals(b[3])) {
				for (String[] c : CITIES) {
					a.put(new JSONArray().put(b[1] + c[1] + "01").put(b[2] + " " + c[2] + " branch"));
				}
				break;
			}
		}
		return a;
	}
}
