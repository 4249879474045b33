// Stand-in for the reader SDK's byte helper (hex text and bytes).
package com.landicorp.mpos.util;

public class ByteUtils {
	public static String byte2hex(byte[] data) {
		return StringUtil.bytesToHexString(data, data.length);
	}

	public static byte[] hex2byte(String hex) {
		return StringUtil.hexStringToBytes(hex);
	}

	public static byte[] hexString2ByteArray(String hex) {
		return StringUtil.hexStringToBytes(hex);
	}
}
