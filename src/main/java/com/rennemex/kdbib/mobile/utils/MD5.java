/*
 * Hashes the UTF-8 bytes of a text with MD5 and gives the 16 digest bytes as 32 upper-case hex
 * characters.
 */
package com.rennemex.kdbib.mobile.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * MD5 digest of a text (UTF-8) as upper-case hex.
 */
public class MD5 {

	public static String encrypt(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// "& 0xff" turns the signed byte into 0..255, so -1 prints as FF.
				sb.append(String.format(Locale.US, "%02X", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
