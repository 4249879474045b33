// Stand-in for the reader SDK's TLV helper: packs a list of BER-TLV items and parses the top
// level of a TLV byte string into a table keyed by upper-case hex tag.
package com.landicorp.mpos.util;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;
import java.util.List;

public class TlvUtils {
	public static byte[] makeTlvHex(List<BERTLV> tlvs) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (BERTLV tlv : tlvs) {
			byte[] b = tlv.toBERTLVByteArray();
			out.write(b, 0, b.length);
		}
		return out.toByteArray();
	}

	/** Parses until the data ends or an item runs past it; null gives an empty table. */
	public static Hashtable<String, BERTLV> parseTLV(byte[] data) {
		Hashtable<String, BERTLV> table = new Hashtable<String, BERTLV>();
		int i = 0;
		while (data != null && i < data.length) {
			int start = i;
			if ((data[i++] & 0x1F) == 0x1F) {
				while (i < data.length && (data[i++] & 0x80) != 0) {
				}
			}
			if (i >= data.length) {
				break;
			}
			String tag = ByteUtils.byte2hex(java.util.Arrays.copyOfRange(data, start, i));
			int len = data[i++] & 0xFF;
			if (len > 0x80) {
				int n = len & 0x7F;
				if (n > 3) {
					break;
				}
				len = 0;
				while (n-- > 0 && i < data.length) {
					len = (len << 8) | (data[i++] & 0xFF);
				}
			}
			if (i + len > data.length) {
				break;
			}
			table.put(tag, new BERTLV(tag, java.util.Arrays.copyOfRange(data, i, i + len)));
			i += len;
		}
		return table;
	}
}
