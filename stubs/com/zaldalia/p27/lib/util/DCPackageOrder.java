// Stand-in for the reader SDK's command packing helper: the PIN field of a PIN block that is
// formed without the PAN.
package com.zaldalia.p27.lib.util;

public class DCPackageOrder {
	/** ISO 9564 format 0 PIN field: "0", the PIN length, the PIN, padded with F to 16 hex digits. */
	public static String getPinBlockNoPan(String pin) {
		StringBuilder sb = new StringBuilder("0").append(Integer.toHexString(pin.length())).append(pin);
		while (sb.length() < 16) {
			sb.append('F');
		}
		return sb.toString().toUpperCase();
	}
}
