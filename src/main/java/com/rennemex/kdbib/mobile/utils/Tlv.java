package com.rennemex.kdbib.mobile.utils;

/**
 * One BER-TLV item: its tag and value as hex, and the value's length in bytes.
 */
public class Tlv {
	private final String tag;
	private final int length;
	private final String value;

	/**
	 * length is the value's size in bytes, so value holds twice as many hex characters.
	 */
	public Tlv(String tag, int length, String value) {
		this.tag = tag;
		this.length = length;
		this.value = value;
	}

	public String getTag() {
		return tag;
	}

	public int getLength() {
		return length;
	}

	public String getValue() {
		return value;
	}
}
