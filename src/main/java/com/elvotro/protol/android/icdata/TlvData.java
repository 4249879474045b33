/*
 * Holds one tag-length-value item as three hex strings and renders it either as concatenated text
 * or as raw bytes. Each setter replaces one part independently, and nothing here checks that len
 * agrees with the size of value, so callers keep the three consistent.
 */
package com.elvotro.protol.android.icdata;

import com.elvotro.android.ftf.Util;

public class TlvData {

	private String tag;
	private String len;
	private String value;

	public TlvData(String tag, String len, String value) {
		this.tag = tag;
		this.len = len;
		this.value = value;
	}

	public String getLen() {
		return len;
	}

	public String getTag() {
		return tag;
	}

	public String getValue() {
		return value;
	}

	public void setLen(String len) {
		this.len = len;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		// Concatenates tag, length and value in the same order that toByteArray encodes them.
		return tag + len + value;
	}

	public String tagAndValueString() {
		return tag + "       " + value;
	}

	public byte[] toByteArray() {
		byte[] tagBs = Util.hexStringToByteArray(tag);
		byte[] lenBs = Util.hexStringToByteArray(len);
		byte[] valueBs = Util.hexStringToByteArray(value);
		// The result is sized as the sum of the three decoded parts; for example, parts decoding
		// to 2, 1 and 6 bytes give a 9-byte array with value copied from offset 3.
		byte[] result = new byte[tagBs.length + lenBs.length + valueBs.length];
		System.arraycopy(tagBs, 0, result, 0, tagBs.length);
		System.arraycopy(lenBs, 0, result, tagBs.length, lenBs.length);
		System.arraycopy(valueBs, 0, result, tagBs.length + lenBs.length,
				valueBs.length);
		
		return result;
	}
	public byte[] valueToByteArray() {
		return Util.hexStringToByteArray(value);
	}
	public String testToString(){
		return "tag: " + tag + ", len: " +  len+ ", value: " +value;
	}

}
