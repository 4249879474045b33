// Stand-in for the reader SDK's string helper (hex text and bytes).
package com.landicorp.mpos.util;

public class StringUtil {
	/** Upper-case hex of the first len bytes. */
	public static String bytesToHexString(byte[] data, int len) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < len; i++) {
			sb.append(String.format("%02X", data[i] & 0xFF));
		}
		return sb.toString();
	}

	/** "0A1B" -> {0x0A, 0x1B}; null or empty gives an empty array. */
	public static byte[] hexStringToBytes(String hex) {
		if (hex == null) {
			return new byte[0];
		}
		byte[] out = new byte[hex.length() / 2];
		for (int i = 0; i < out.length; i++) {
			out[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return out;
	}
}
