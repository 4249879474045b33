package com.rennemex.merchantedition.kdbib.mobile.utils;

public class StringUtils {

	private static final String EMPTY = "";
	
	public static int length (String str) {
		return str == null ? 0 : str.length();
	}
	
	public static String substring(String str, int start, int end) {

		if (str == null) {
			return null;
		}
		if (end < 0) {
			end = str.length() + end;
		}
		if (start < 0) {
			start = str.length() + start;
		}

		if (end > str.length()) {
			end = str.length();
		}

		if (start > end) {
			return StringUtils.EMPTY;
		}

		if (start < 0) {
			start = 0;
		}
		if (end < 0) {
			end = 0;
		}

		return str.substring(start, end);
	}
}
