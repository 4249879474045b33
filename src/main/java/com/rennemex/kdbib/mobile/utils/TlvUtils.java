package com.rennemex.kdbib.mobile.utils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Reads a hex string of BER-TLV items (such as field 55 or a reader's card data) into a map by
 * upper-case tag.
 */
public class TlvUtils {

	public static Map<String, Tlv> builderTlvMap(String hex) {
		Map<String, Tlv> map = new HashMap<String, Tlv>();
		// Spaces are removed, so "9F 26 08 ..." reads the same as "9F2608...".
		byte[] data = Tools.hexString2ByteArray(hex.replace(" ", ""));
		int i = 0;
		while (i < data.length) {
			int start = i;
			// A first tag byte ending in 11111 has more tag bytes, each but the last with bit 8 set.
			if ((data[i++] & 0x1F) == 0x1F) {
				while ((data[i++] & 0x80) == 0x80) {
				}
			}
			String tag = hex(data, start, i);
			// Short form: a byte under 0x80 is the length itself, as in 9F26 08 for eight bytes.
			int length = data[i++] & 0xFF;
			// Long form: the low bits tell how many length bytes follow.
			if ((length & 0x80) != 0) {
				int count = length & 0x7F;
				length = 0;
				for (int k = 0; k < count; k++) {
					length = (length << 8) | (data[i++] & 0xFF);
				}
			}
			// A tag that occurs twice keeps its last item. Constructed items such as 70 are not
			// opened: their value is the hex of the items inside.
			map.put(tag, new Tlv(tag, length, hex(data, i, i + length)));
			i += length;
		}
		return map;
	}

	private static String hex(byte[] data, int from, int to) {
		StringBuilder sb = new StringBuilder();
		for (int k = from; k < to; k++) {
			sb.append(String.format(Locale.US, "%02X", data[k] & 0xFF));
		}
		return sb.toString();
	}
}
