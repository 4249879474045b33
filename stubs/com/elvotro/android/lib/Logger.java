// Stand-in for the reader SDK's logger com.elvotro.android.lib.Logger, over android.util.Log; only
// the members the callers use.
package com.elvotro.android.lib;

public class Logger {

    private final String tag;

    private boolean debug = true;

    private Logger(String tag) {
        this.tag = tag;
    }

    public static Logger getInstance(Class<?> cls) {
        return new Logger(cls.getSimpleName());
    }

    /** false keeps debug lines out of the log. */
    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public void debug(String msg) {
        if (debug) {
            android.util.Log.d(tag, String.valueOf(msg));
        }
    }

    public void error(String msg) {
        android.util.Log.e(tag, String.valueOf(msg));
    }
}
