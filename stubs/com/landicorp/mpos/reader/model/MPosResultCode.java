// Stand-in for the reader SDK's result code texts: a string resource named mpos_result_<code>
// when the app has one, else the built-in text of the code.
package com.landicorp.mpos.reader.model;

public class MPosResultCode {
	public static String getDescription(int code) {
		String res = MPosContext.getString("mpos_result_" + code);
		if (res != null) {
			return res;
		}
		switch (code) {
		case 3:
			return "timeout";
		case 16:
			return "device not open";
		case 18:
			return "send failed";
		case 19:
			return "bad response data";
		case 21:
			return "trade cancelled";
		case 22:
			return "bad request";
		default:
			return "error " + Integer.toHexString(code).toUpperCase();
		}
	}
}
