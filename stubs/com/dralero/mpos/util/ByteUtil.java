// Stand-in for the reader vendor's util library class com.dralero.mpos.util.ByteUtil: byte array
// slicing and joining, the members the reader code calls.
package com.dralero.mpos.util;

public class ByteUtil {

    /** Returns len bytes of src from off. */
    public static byte[] cut(byte[] src, int off, int len) {
        byte[] out = new byte[len];
        System.arraycopy(src, off, out, 0, len);
        return out;
    }

    public static byte[] append(byte[] head, byte[] tail) {
        byte[] out = new byte[head.length + tail.length];
        System.arraycopy(head, 0, out, 0, head.length);
        System.arraycopy(tail, 0, out, head.length, tail.length);
        return out;
    }

    public static byte[] append(byte[] head, byte b) {
        return append(head, new byte[] { b });
    }

    public static byte[] append(byte head, byte[] tail) {
        return append(new byte[] { head }, tail);
    }

    /** len bytes filled with fill. */
    public static byte[] create(int len, byte fill) {
        byte[] out = new byte[len];
        java.util.Arrays.fill(out, fill);
        return out;
    }

    /** src brought to len bytes with the fill byte, added after it (atEnd) or before it. */
    public static byte[] format(byte[] src, int len, int fill, boolean atEnd) {
        byte[] out = create(len, (byte) fill);
        int n = Math.min(len, src.length);
        System.arraycopy(src, 0, out, atEnd ? 0 : len - n, n);
        return out;
    }

    /** Writes src into dest from off. */
    public static void replace(byte[] dest, byte[] src, int off) {
        System.arraycopy(src, 0, dest, off, src.length);
    }
}
