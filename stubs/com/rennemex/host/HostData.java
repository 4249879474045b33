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

	/** province code, province name */
	private static final String[][] PROVINCES = { { "11", "Beijing" }, { "31", "Shanghai" }, { "33", "Zhejiang" },
			{ "44", "Guangdong" } };

	/** province code, city code, city name */
	private static final String[][] CITIES = {
			{ "11", "110100", "Beijing" }, { "31", "310100", "Shanghai" }, { "44", "440100", "Guangzhou" },
			{ "44", "440300", "Shenzhen" }, { "33", "330100", "Hangzhou" }, { "33", "330200", "Ningbo" } };

	/** The bank of a card number: code, name, kind; an unknown BIN gives "0000", "", "1". */
	static String[] bank(String pan) {
		for (String[] b : BINS) {
			if (pan != null && pan.startsWith(b[0])) {
				return new String[] { b[1], b[2], b[3] };
			}
		}
		return new String[] { "0000", "", "1" };
	}

	/** The clearing (head office) code of a branch code: the bank's 3 digits and "100099996". */
	static String clearing(String branchCode) {
		return branchCode.substring(1, 4) + "100099996";
	}

	/** [bank code, bank name] of the banks whose debit cards the host knows. */
	static java.util.List<String[]> debitBanks() {
		java.util.List<String[]> out = new java.util.ArrayList<String[]>();
		for (String[] b : BINS) {
			if ("1".equals(b[3])) {
				out.add(new String[] { b[1], b[2] });
			}
		}
		return out;
	}

	/** [bank code, bank name] of the banks whose credit cards the host knows. */
	static java.util.List<String[]> creditBanks() {
		java.util.List<String[]> out = new java.util.ArrayList<String[]>();
		for (String[] b : BINS) {
			if ("2".equals(b[3])) {
				out.add(new String[] { b[1], b[2] });
			}
		}
		return out;
	}

	/** The cities of a province, its code in 2 digits ("44") or 6 ("440000"). */
	static JSONArray cities(String provinceCode) throws Exception {
		JSONArray a = new JSONArray();
		for (String[] c : CITIES) {
			if (provinceCode != null && (provinceCode.equals(c[0]) || provinceCode.equals(c[0] + "0000"))) {
				a.put(new JSONObject().put("code", c[1]).put("name", c[2]));
			}
		}
		return a;
	}

	/** The provinces (no code) or the cities of one, as the district lists of the debit card screens read them. */
	static JSONArray districts(String areaCode) throws Exception {
		JSONArray a = new JSONArray();
		if (areaCode == null || areaCode.length() == 0) {
			for (String[] p : PROVINCES) {
				a.put(new JSONObject().put("code", p[0]).put("name", p[1]).put("parent_code", "0").put("is_leaf", "0"));
			}
			return a;
		}
		JSONArray cities = cities(areaCode);
		for (int i = 0; i < cities.length(); i++) {
			a.put(cities.getJSONObject(i).put("parent_code", areaCode).put("is_leaf", "1"));
		}
		return a;
	}

	/** The name of a province or city code, "" when not known. */
	static String place(String code) {
		for (String[] p : PROVINCES) {
			if (p[0].equals(code)) {
				return p[1];
			}
		}
		for (String[] c : CITIES) {
			if (c[1].equals(code)) {
				return c[2];
			}
		}
		return "";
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
