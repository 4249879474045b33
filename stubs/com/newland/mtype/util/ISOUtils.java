// Stand-in for the card-reader SDK class com.newland.mtype.util.ISOUtils (the SDK's byte and BCD helpers); only the members the reader code calls.
package com.newland.mtype.util;

import com.newland.mtype.tlv.TLVPackage;

public class ISOUtils {

    public static TLVPackage newTlvPackage() {
        return new TLVPackage();
    }

    /** The bytes as text, one character each. */
    public static String dumpString(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append((char) (b & 0xff));
        }
        return sb.toString();
    }

    public static byte[] hex2byte(String hex) {
        if (hex.length() % 2 != 0) {
            hex = "0" + hex;
        }
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return out;
    }

    /** The value of len BCD digits from the byte at offset; padLeft: an odd count starts at the low nibble. */
    public static int bcdToInt(byte[] data, int offset, int len, boolean padLeft) {
        int value = 0;
        int start = padLeft && len % 2 == 1 ? 1 : 0;
        for (int i = start; i < len + start; i++) {
            int b = data[offset + i / 2] & 0xff;
            value = value * 10 + (i % 2 == 0 ? b >> 4 : b & 0x0f);
        }
        return value;
    }

    /** The int in its shortest big-endian form (littleEndian reverses it). */
    public static byte[] intToBytes(int value, boolean littleEndian) {
        int n = (value >>> 24) != 0 ? 4 : (value >>> 16) != 0 ? 3 : (value >>> 8) != 0 ? 2 : 1;
        byte[] out = new byte[n];
        for (int i = 0; i < n; i++) {
            out[littleEndian ? i : n - 1 - i] = (byte) (value >> (8 * i));
        }
        return out;
    }

    /** data right-aligned in len bytes, the rest filled with pad. */
    public static byte[] padLeft(byte[] data, int len, byte pad) {
        if (data.length >= len) {
            return data;
        }
        byte[] out = new byte[len];
        java.util.Arrays.fill(out, pad);
        System.arraycopy(data, 0, out, len - data.length, data.length);
        return out;
    }
}
