// Stand-in for the card-reader SDK class com.newland.mtype.log.DeviceLogger (the SDK's logger); only the members the reader code calls.
package com.newland.mtype.log;

public class DeviceLogger {

    private final String tag;

    public DeviceLogger(String tag) {
        this.tag = tag;
    }

    public void info(String msg) {
        android.util.Log.i(tag, msg);
    }

    public void warn(String msg) {
        android.util.Log.w(tag, msg);
    }
}
