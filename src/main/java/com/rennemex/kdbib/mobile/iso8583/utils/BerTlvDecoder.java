/*
 * Splits a byte array into a flat list of BER-TLV objects with uppercase hex tags, without
 * descending into constructed values. Each step reads the tag size, then the length and value
 * start via ValuePosition, checks both against the remaining bytes and copies the value.
 * IllegalArgumentException is thrown when a tag, length or value runs past the end.
 */
package com.rennemex.kdbib.mobile.iso8583.utils;

import java.util.ArrayList;
import java.util.List;

public class BerTlvDecoder {

	public BerTlvObject[] decode(byte[] data) {
		List<BerTlvObject> list = new ArrayList<BerTlvObject>();
		int offset = 0;
		int dataLen = data.length;

		while (offset < dataLen) {
			int tagSize = getTagSize(data, offset);
			if (tagSize > dataLen - offset) {
				throw new IllegalArgumentException("TLV tag exceeds data length");
			}
			String tag = bytesToHexString(data, offset, tagSize);

			ValuePosition vp = getValuePosition(data, offset + tagSize);
			if (vp.getLength() < 0 || vp.getLength() > dataLen - vp.getOffset()) {
				throw new IllegalArgumentException("TLV value exceeds data length");
			}
			byte[] value = new byte[vp.getLength()];
			System.arraycopy(data, vp.getOffset(), value, 0, vp.getLength());
			list.add(new BerTlvObject(tag, value));
			offset = vp.getOffset() + vp.getLength();
		}
		return list.toArray(new BerTlvObject[] {});
	}

	private int getTagSize(byte[] data, int offset) {
		// Low five bits all set mark a multi-byte tag, and only two-byte tags are handled: 9F26
		// reads 2 bytes, while 5A reads 1.
		if ((data[offset] & 0x1F) == 0x1F) {
			return 2;
		} else {
			return 1;
		}
	}

	private ValuePosition getValuePosition(byte[] data, int offset) {
		int length;
		if (offset >= data.length) {
			throw new IllegalArgumentException("TLV length exceeds data length");
		}
		if ((data[offset] & 0x80) == 0) {
			// In the short form the byte itself is the length, 0 to 127.
			length = data[offset];
			offset++;
		} else {
			// In the long form the low seven bits count the following length bytes, at most 4,
			// which are read big-endian. For example, 81 C8 gives 200, with the value starting two
			// bytes later. Four bytes can exceed int range and give a negative length, which
			// decode rejects.
			int lenOfLen = data[offset] & 0x7F;
			offset++;
			if (lenOfLen > 4 || lenOfLen > data.length - offset) {
				throw new IllegalArgumentException("TLV length exceeds data length");
			}
			length = 0;
			for (int i = 1; i <= lenOfLen; i++) {
				length = length << 8 | (data[i + offset - 1] & 0xFF);
			}
			offset += lenOfLen;
		}

		return new ValuePosition(offset, length);
	}

	private String bytesToHexString(byte[] src, int offset, int len) {
		StringBuffer stringBuilder = new StringBuffer(len * 2);
		for (int i = 0; i < len; i++) {
			int v = src[i + offset] & 0xFF;
			String hv = Integer.toHexString(v);
			if (hv.length() < 2) {
				stringBuilder.append(0);
			}
			stringBuilder.append(hv.toUpperCase());
		}
		return stringBuilder.toString();
	}

	class ValuePosition {
		private int offset;
		private int length;

		public ValuePosition(int offset, int length) {
			this.offset = offset;
			this.length = length;
		}

		public int getOffset() {
			return offset;
		}

		public int getLength() {
			return length;
		}
	}

}
