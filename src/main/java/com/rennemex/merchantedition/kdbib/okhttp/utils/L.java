package com.rennemex.merchantedition.kdbib.okhttp.utils;

import android.util.Log;

/**
 * Logs errors under tag "OkHttp", but only while the debug flag is true.
 */
public class L {
    private static boolean debug;

    public static void e(String msg) {
        if (debug) {
            Log.e("OkHttp", msg);
        }
    }
}
