package com.rennemex.kdbib.mobile.iso8583.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Splits a hex TLV string (field 55, the IC key and parameter data) into its tags. Data that
 * does not hold whole tags raises IllegalArgumentException.
 */
public class TlvTools {

	public static List<TlvModel> builderTlvList(String tlvHex) {
		List<TlvModel> list = new ArrayList<TlvModel>();
		// The hex passes through hexStringToByte first, so an odd length gains a leading 0 and
		// non-hex characters become 0 before decoding.
		for (BerTlvObject o : new BerTlvDecoder().decode(ISO8583Utile.hexStringToByte(tlvHex))) {
			list.add(new TlvModel(o.getTag(), ISO8583Utile.bytesToHexString(o.getByteValue())));
		}
		return list;
	}

	/** The tags by name; a tag that comes twice keeps its last value. */
	public static Map<String, TlvModel> builderTlvMap(String tlvHex) {
		// LinkedHashMap keeps the first-seen tag order even when a later duplicate replaces the
		// value.
		Map<String, TlvModel> map = new LinkedHashMap<String, TlvModel>();
		for (TlvModel m : builderTlvList(tlvHex)) {
			map.put(m.getTag(), m);
		}
		return map;
	}
}
