/*
 * Pairs a hex tag string with its raw value bytes, keeping the given array itself rather than a
 * copy.
 */
package com.rennemex.kdbib.mobile.iso8583.utils;

public class BerTlvObject {
	private String tag;
	private byte[] value;

	public BerTlvObject(String tag, byte[] value) {
		this.tag = tag;
		this.value = value;
	}

	public String getTag() {
		return tag;
	}

	public byte[] getByteValue() {
		return value;
	}
}
