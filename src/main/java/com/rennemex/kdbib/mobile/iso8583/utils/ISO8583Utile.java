package com.rennemex.kdbib.mobile.iso8583.utils;

import cn.welvimex.tech.api.constant.DESUtil;

/**
 * Byte, BCD and hex helpers of the ISO 8583 packer, the phone message MAC (block XOR) and the
 * 3DES PIN block encryption.
 */
public class ISO8583Utile {

	/**
	 * Digit lookup table: the index 0..15 is the nibble value.
	 */
	private static final String HEX = "0123456789ABCDEF";

	/** Upper-case hex of the bytes, two digits each. */
	public static String bytesToHexString(byte[] src) {
		StringBuilder sb = new StringBuilder(src.length * 2);
		for (byte b : src) {
			// The & 0x0F after the shift drops the sign bits that byte promotion adds, so 0xAB
			// gives "AB" and not a negative index.
			sb.append(HEX.charAt((b >> 4) & 0x0F)).append(HEX.charAt(b & 0x0F));
		}
		return sb.toString();
	}

	/**
	 * Hex digits (either case) to bytes; an odd count gets a leading "0". Any text converts: a
	 * character that is no hex digit counts as 0 (the update check passes a UUID with its hyphens).
	 */
	public static byte[] hexStringToByte(String hex) {
		if (hex.length() % 2 != 0) {
			// The pad goes on the left, so "123" gives the bytes 0x01 0x23.
			hex = "0" + hex;
		}
		byte[] result = new byte[hex.length() / 2];
		for (int i = 0; i < result.length; i++) {
			// Character.digit returns -1 for a non-hex character; Math.max turns that into 0.
			int hi = Math.max(0, Character.digit(hex.charAt(2 * i), 16));
			int lo = Math.max(0, Character.digit(hex.charAt(2 * i + 1), 16));
			result[i] = (byte) (hi << 4 | lo);
		}
		return result;
	}

	/**
	 * BCD digits to text, two digits a byte; filterFirst drops the first digit (the left pad of an
	 * odd-length value).
	 */
	public static String bcd2String(byte[] bcd, boolean filterFirst) {
		String s = bytesToHexString(bcd);
		return filterFirst ? s.substring(1) : s;
	}

	/** Digits (or hex digits such as the track 2 separator D) packed two a byte, left-padded with 0. */
	public static byte[] string2Bcd(String digits) {
		return hexStringToByte(digits);
	}

	/**
	 * A str already len long or longer comes back unchanged, never cut.
	 */
	public static String StringFillLeftZero(String str, int len) {
		StringBuilder sb = new StringBuilder();
		for (int i = str.length(); i < len; i++) {
			sb.append('0');
		}
		return sb.append(str).toString();
	}

	/**
	 * As with the left fill, a longer str is returned uncut.
	 */
	public static String StringFillRightZero(String str, int len) {
		StringBuilder sb = new StringBuilder(str);
		while (sb.length() < len) {
			sb.append('0');
		}
		return sb.toString();
	}

	/** b1 XOR b2 over the first len bytes. */
	public static byte[] getXorbyte(byte[] b1, byte[] b2, int len) {
		byte[] b = new byte[len];
		for (int i = 0; i < len; i++) {
			b[i] = (byte) (b1[i] ^ b2[i]);
		}
		return b;
	}

	public static byte[] getXorbyte(byte[] b1, byte[] b2) {
		// Only the shorter length is XORed; the extra bytes of the longer array are dropped.
		return getXorbyte(b1, b2, Math.min(b1.length, b2.length));
	}

	/**
	 * The MAC source: the data cut into 8-byte blocks (the last one padded with 0x00) and the
	 * blocks XORed together, as 16 hex digits.
	 */
	public static String getXorString(byte[] data) {
		byte[] block = new byte[8];
		for (int i = 0; i < data.length; i++) {
			// XOR with the zero pad changes nothing, so folding byte i into slot i % 8 equals
			// padding and XORing whole blocks. Empty data gives "0000000000000000".
			block[i % 8] ^= data[i];
		}
		return bytesToHexString(block);
	}

	/**
	 * 3DES (ECB) of the hex data under the hex key; a double-length key (K1K2) is used as K1K2K1.
	 */
	public static byte[] compute3DES(String key, String data) throws Exception {
		byte[] k = hexStringToByte(key);
		if (k.length == 16) {
			byte[] k24 = new byte[24];
			System.arraycopy(k, 0, k24, 0, 16);
			// K1, the first 8 bytes, is copied into bytes 16..23. Keys of any other length go to
			// threeEncrypt as they are.
			System.arraycopy(k, 0, k24, 16, 8);
			k = k24;
		}
		return DESUtil.threeEncrypt(hexStringToByte(data), k);
	}
}
