/*
 * MD5 helpers: raw digest bytes, lowercase hex text, and a six-character time key cut from a
 * string.
 */
package com.rennemex.kdbib.mobile.client.message;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5 {

	public static String getMd5Str(String sourceStr) {
		String s = null;
		byte[] source = getMd5Bytes(sourceStr);

		StringBuffer buf = new StringBuffer("");
		for (int i = 0; i < source.length; i++) {
			// Bytes are signed, so -1 becomes 255 and gives "ff", while 10 is padded to "0a",
			// keeping 32 characters.
			int n = source[i];
			// convert the signed byte to its unsigned value
			if (n < 0)
				n += 256;
			if (n < 16)
				buf.append("0");
			buf.append(Integer.toHexString(n));
		}
		s = buf.toString();
		return s;
	}

	/**
	 * 由输入String类型的sourceStr返回byte[]类型的md5值
	 * 
	 * @param sourceStr
	 * @return md5值
	 */
	public static byte[] getMd5Bytes(String sourceStr) {
		byte[] source = null;
		MessageDigest messageDigest = null;
		try {
			messageDigest = MessageDigest.getInstance("MD5");
			messageDigest.update(sourceStr.getBytes());
			source = messageDigest.digest();
		} catch (NoSuchAlgorithmException e) {
			// On failure the method returns null, and getMd5Str would then throw
			// NullPointerException.
			e.printStackTrace();
		}
		return source;
	}

	/**
	 * Joins characters 6–8 and 10–12 and skips index 9; "abcdefghijklmn" gives "ghiklm", and input
	 * under 13 characters throws.
	 */
	public static String getTimeKey(String time) {
		String timekeyFromMercodeAsSecretKeyCode = time
				.substring(6, 9) + 
				time.substring(10, 13);
		return timekeyFromMercodeAsSecretKeyCode;
	}
}
