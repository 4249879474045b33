/*
 * Pairs a hex tag string with its value bytes; the constructor stores the array and the getter
 * returns that same array, uncopied.
 */
package com.rennemex.merchantedition.kdbib.mobile.iso8583.utils;

/**
 * TLV格式tag-value对象
 * 
 */
public class BerTlvObject {
	private String tag;
	private byte[] value;
	
	public BerTlvObject(String tag, byte[] value) {
		this.tag = tag;
		this.value = value;
	}

	public String getTag() {
		return this.tag;
	}

	public byte[] getByteValue() {
		return this.value;
	}
}
