package com.rennemex.kdbib.mobile.iso8583.utils;

/**
 * One tag of a TLV string: the tag and its value, both as upper-case hex.
 */
public class TlvModel {
	/**
	 * Both fields are final and set only in the constructor.
	 */
	private final String tag;
	private final String value;

	public TlvModel(String tag, String value) {
		this.tag = tag;
		this.value = value;
	}

	public String getTag() {
		return tag;
	}

	public String getValue() {
		return value;
	}
}
