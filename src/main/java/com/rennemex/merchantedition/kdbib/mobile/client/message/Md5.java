/*
 * Computes MD5 digests as raw bytes or lowercase hex, and cuts a six-character key out of a time
 * string.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.message;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5摘要算法
 */
public class Md5 {
	public static String getMd5Str(String source) {
		byte[] resultBytes = getMd5Bytes(source); // 收包进行摘要计算
		StringBuffer sb = new StringBuffer("");
		for (int i = 0; i < resultBytes.length; i++) {
			// Each byte is shifted into 0 to 255 and zero-padded to two hex digits, e.g. -1
			// becomes ff and 10 becomes 0a.
			int temp = resultBytes[i];
			if (temp < 0)
				temp += 256;
			if (temp < 16)
				sb.append("0");
			sb.append(Integer.toHexString(temp));
		}

		return sb.toString();
	}

	public static byte[] getMd5Bytes(String source) {
		MessageDigest md5;
		try {
			md5 = MessageDigest.getInstance("MD5");
			md5.update(source.getBytes());
			return md5.digest();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	 /**
     * 截取time作为密钥
     *
     * @param time time
     * @return result
     */
    public static String getTimeKey(String time) {
        // Takes characters 6 to 8 and 10 to 12, skipping 9, so abcdefghijklm gives ghiklm; input
        // shorter than 13 throws StringIndexOutOfBoundsException.
        String str1 = time.substring(6, 9);
        String str2 = time.substring(10, 13);
        return str1 + str2;
    }
}
