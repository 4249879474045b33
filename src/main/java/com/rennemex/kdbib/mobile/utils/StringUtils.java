package com.rennemex.kdbib.mobile.utils;

/**
 * 常见操作类库
 *
 */
public class StringUtils {
	private static final String EMPTY = "";

	public static int length(final String str) {
		return str == null ? 0 : str.length();
	}

	public static String substring(final String str, int start, int end) {
		if (str == null) {
			return null;
		}

		// handle negative
		if (end < 0) {
			end = str.length() + end; // remember end is negative
		}
		if (start < 0) {
			start = str.length() + start; // remember start is negative
		}

		// check length next
		if (end > str.length()) {
			end = str.length();
		}

		// if start is greater than end, return ""
		if (start > end) {
			return EMPTY;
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
