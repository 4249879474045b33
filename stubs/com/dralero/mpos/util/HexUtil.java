// Stand-in for the reader vendor's util library class com.dralero.mpos.util.HexUtil: hex text to
// bytes and back.
package com.dralero.mpos.util;

public class HexUtil {

    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    /** Upper-case hex of the bytes; null for null. */
    public static String toString(byte[] data) {
        if (data == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            sb.append(DIGITS[(b >> 4) & 0x0f]).append(DIGITS[b & 0x0f]);
        }
        return sb.toString();
    }

    /** Packs hex digits two to a byte; an odd count gets a leading 0. */
    public static byte[] toBCD(String digits) {
        if (digits.length() % 2 != 0) {
            digits = "0" + digits;
        }
        byte[] out = new byte[digits.length() / 2];
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
        }
        return out;
    }
}
