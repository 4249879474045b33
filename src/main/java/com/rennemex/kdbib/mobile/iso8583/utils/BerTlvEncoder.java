/*
 * Serializes BER-TLV objects to bytes in array order, skipping null entries. Each tag hex string
 * becomes bytes, followed by the value length in short or long form and then the value itself.
 * Output is built in a fixed 2048-byte buffer and trimmed to the bytes written.
 */
package com.rennemex.kdbib.mobile.iso8583.utils;

public class BerTlvEncoder {

	public byte[] encode(BerTlvObject[] dataElement) {
		byte[] ret = new byte[2048];
		int pos = 0;

		for (int i = 0; i < dataElement.length; i++) {
			BerTlvObject dataElementTemp = dataElement[i];
			if (dataElementTemp == null) {
				continue;
			}
			byte[] tag = hexStringToByte(dataElementTemp.getTag());
			System.arraycopy(tag, 0, ret, pos, tag.length);
			pos = pos + tag.length;

			byte[] byteValue = dataElementTemp.getByteValue();
			int len = byteValue.length;
			byte[] tragetLen = hexStringToByte(Integer.toHexString(len)
					.toUpperCase());
			// Lengths under 128 take one byte; otherwise a byte of 0x80 ORed with the count comes
			// before the big-endian length, so 200 becomes 81 C8.
			if (byteValue.length < 0x80) {
				System.arraycopy(tragetLen, 0, ret, pos, tragetLen.length);
				pos = pos + tragetLen.length;
			} else {
				int aLen = tragetLen.length | 0x80;
				byte[] aLenByte = new byte[] { (byte) aLen };

				System.arraycopy(aLenByte, 0, ret, pos, 1);
				System.arraycopy(tragetLen, 0, ret, pos + 1, tragetLen.length);
				pos = pos + tragetLen.length + 1;
			}
			System.arraycopy(byteValue, 0, ret, pos, byteValue.length);
			pos = pos + byteValue.length;
		}
		byte[] std = new byte[pos];
		System.arraycopy(ret, 0, std, 0, pos);
		return std;
	}

	private byte[] hexStringToByte(String hex) {
		if (hex.length() % 2 != 0) {
			// Odd-length hex is left-padded with a zero, so "1F4" becomes 01 F4.
			hex = "0" + hex;
		}

		int len = (hex.length() / 2);
		byte[] result = new byte[len];
		char[] achar = hex.toCharArray();
		for (int i = 0; i < len; i++) {
			int pos = i * 2;
			result[i] = (byte) (toByte(achar[pos]) << 4 | toByte(achar[pos + 1]));
		}
		return result;
	}

	private byte toByte(char c) {
		// Only uppercase hex digits are recognised.
		return (byte) "0123456789ABCDEF".indexOf(c);
	}
}
