package com.rennemex.merchantedition.kdbib.okhttp.utils;

/**
 * Throws IllegalArgumentException with a message built by String.format.
 */
public class Exceptions {

    public static void illegalArgument(String msg, Object... params) {
        throw new IllegalArgumentException(String.format(msg, params));
    }
}
