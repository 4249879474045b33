// Stand-in for the reader SDK's audio driver log.
package com.cylalix.audio.driver.core.VI.util;

import android.util.Log;

public class Logger2 {
	public static void debug(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void error(String tag, String msg) {
		Log.e(tag, msg);
	}
}
