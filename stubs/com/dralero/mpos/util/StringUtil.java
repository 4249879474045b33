// Stand-in for the reader vendor's util library class com.dralero.mpos.util.StringUtil: hex, GBK
// and ASCII field conversions used by the reader protocol code.
package com.dralero.mpos.util;

import java.io.UnsupportedEncodingException;

public class StringUtil {

    /** Upper-case hex without separators; "" for null. */
    public static String byte2HexStr(byte[] data) {
        return data == null ? "" : HexUtil.toString(data);
    }

    public static byte[] hexStr2Bytes(String hex) {
        return HexUtil.toBCD(hex.trim());
    }

    public static byte[] hexStringToByte(String hex) {
        return hexStr2Bytes(hex);
    }

    public static String byteTostrGBK(byte[] data) throws UnsupportedEncodingException {
        return new String(data, "GBK");
    }

    /** Big-endian int of up to four bytes. */
    public static int byteArrayToInt(byte[] data) {
        int value = 0;
        for (byte b : data) {
            value = (value << 8) | (b & 0xff);
        }
        return value;
    }

    /** Four bytes, big-endian. */
    public static byte[] intToByteArray(int value) {
        return new byte[] { (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value };
    }

    /** ASCII bytes of str in a field of len bytes, cut or filled with 0x00 on the right. */
    public static byte[] strToAscBytes(String str, int len) {
        byte[] out = new byte[len];
        byte[] src = str.getBytes();
        System.arraycopy(src, 0, out, 0, Math.min(len, src.length));
        return out;
    }

    /** ASCII bytes of str right-aligned in a field of len bytes, filled with '0' on the left. */
    public static byte[] strToAscBytesAddLeft(String str, int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = str.length(); i < len; i++) {
            sb.append('0');
        }
        sb.append(str);
        return strToAscBytes(sb.substring(sb.length() - len), len);
    }
}
