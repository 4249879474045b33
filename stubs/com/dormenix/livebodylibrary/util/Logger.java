// Stand-in for the DormeNix live-body SDK's Logger: hands lines on to android.util.Log.
package com.dormenix.livebodylibrary.util;

import android.util.Log;

public class Logger {
    private static final String TAG = "dormenix";

    public static void log(String msg) {
        Log.d(TAG, msg);
    }

    public static void logError(String msg) {
        Log.e(TAG, msg);
    }
}
