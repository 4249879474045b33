package com.rennemex.kdbib.mobile.iso8583;

import cn.welvimex.tech.api.constant.DESUtil;

import com.rennemex.kdbib.mobile.iso8583.utils.ISO8583Utile;

/**
 * For the tests: the card reader's part of the MAC. It gets the XOR of the message blocks (hex)
 * and answers the MAC that a reader holding this MAC key computes: the 16 hex digits as two ASCII
 * halves, the first encrypted, XORed with the second, encrypted again; the first 8 hex digits.
 */
public class TestPos implements InteractWithPos {
	private final byte[] mak;

	public TestPos(byte[] mak) {
		this.mak = mak;
	}

	@Override
	public String generateMacWithPos(String xorHex) {
		try {
			// xorHex needs at least 16 characters. Characters 1-8 and 9-16 become the two 8-byte
			// halves, and anything after them is ignored.
			byte[] h = xorHex.getBytes("US-ASCII");
			byte[] a = new byte[8], b = new byte[8];
			System.arraycopy(h, 0, a, 0, 8);
			System.arraycopy(h, 8, b, 0, 8);
			byte[] e = DESUtil.desEncrypt(a, mak);
			// Of the 16 hex digits of the last DES block, the first 8 (its first 4 bytes) are the
			// MAC.
			return ISO8583Utile.bytesToHexString(DESUtil.desEncrypt(ISO8583Utile.getXorbyte(e, b, 8), mak)).substring(0, 8);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
