package com.rennemex.kdbib.mobile.qpos;

/**
 * Byte helpers of the A19 (QPOS) screens: hex text to bytes and back, BCD to ASCII hex, and the
 * "ECB" step of the POS centre MAC that the reader finishes (calcMacSingleAll): the XOR of the 8-byte
 * blocks of the data (the last one padded with zeros), as its 16 ASCII hex digits.
 */
public class QPOSUtil {

	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	public static String byteArray2Hex(byte[] data) {
		StringBuilder sb = new StringBuilder(data.length * 2);
		for (byte b : data) {
			// Masking after the shift drops the sign bits Java carries in: (byte) 0xA5 >> 4 is -6,
			// and & 0x0F turns it into 0x0A.
			sb.append(HEX[(b >> 4) & 0x0F]).append(HEX[b & 0x0F]);
		}
		return sb.toString();
	}

	/** "1A2B" gives {0x1A, 0x2B}; null for null or text of odd length. */
	public static byte[] HexStringToByteArray(String hex) {
		if (hex == null || hex.length() % 2 != 0) {
			return null;
		}
		byte[] data = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return data;
	}

	/** Each half byte as its ASCII hex digit: {0x1A} gives "1A" as bytes. */
	public static byte[] bcd2asc(byte[] bcd) {
		return byteArray2Hex(bcd).getBytes();
	}

	public static byte[] ecb(byte[] data) {
		byte[] block = new byte[8];
		for (int i = 0; i < data.length; i++) {
			// Byte i folds into block[i % 8], so a short last block acts as zero-padded. With 9
			// bytes, block[0] is data[0] ^ data[8] and blocks 1 to 7 hold bytes 1 to 7 as they
			// are.
			block[i % 8] ^= data[i];
		}
		return bcd2asc(block);
	}
}
