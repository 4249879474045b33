// Stand-in for the card-reader SDK class com.newland.mtype.util.Dump (the SDK's hex dump); only the members the reader code calls.
package com.newland.mtype.util;

public class Dump {

    /** Upper-case hex, a space after each byte. */
    public static String getHexDump(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format("%02X ", b & 0xff));
        }
        return sb.toString().trim();
    }
}
