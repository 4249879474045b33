package com.bbpos.comm;

/**
 * Hex text of byte data, for the log.
 */
final class HexUtil {

	/**
	 * Two upper-case hex digits per byte, e.g. {0x0A, 0xFF} gives "0AFF"; empty data gives "".
	 */
	static String toHexString(byte[] data) {
		StringBuilder sb = new StringBuilder(data.length * 2);
		for (byte b : data) {
			// The mask turns a negative byte into 0..255, so -1 prints as FF.
			sb.append(String.format("%02X", b & 0xff));
		}
		return sb.toString();
	}
}
