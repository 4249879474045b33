package com.rennemex.kdbib.mobile.client.message;

import java.util.BitSet;

/**
 * BCD lengths and the one-byte field bitmap of the phone message.
 */
public class ByteUtil {

	/** value as BCD in the given number of bytes; ArithmeticException when it does not fit. */
	public static byte[] int2bcd(int value, int bytes) {
		// Refuses negatives and values with more than two digits a byte: 123 in 2 bytes gives 0x01
		// 0x23, in 1 byte it throws.
		if (value < 0 || String.valueOf(value).length() > bytes * 2) {
			throw new ArithmeticException(value + " does not fit in " + bytes + " BCD bytes");
		}
		byte[] out = new byte[bytes];
		for (int i = bytes - 1; i >= 0; i--) {
			out[i] = (byte) ((value % 10) | (value / 10 % 10) << 4);
			value /= 100;
		}
		return out;
	}

	/** Fields 1 to 8 of the bitmap byte, field 1 being the highest bit. */
	public static BitSet getBitMap(byte bitmap) {
		// Bit 0 stays unused so indexes match field numbers; 0xA0 sets fields 1 and 3.
		BitSet set = new BitSet(9);
		for (int field = 1; field <= 8; field++) {
			set.set(field, (bitmap & (0x80 >> (field - 1))) != 0);
		}
		return set;
	}
}
