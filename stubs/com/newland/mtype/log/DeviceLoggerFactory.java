// Stand-in for the card-reader SDK class com.newland.mtype.log.DeviceLoggerFactory (the SDK's logger factory); only the members the reader code calls.
package com.newland.mtype.log;

public class DeviceLoggerFactory {

    public static DeviceLogger getLogger(Class<?> cls) {
        return new DeviceLogger(cls.getSimpleName());
    }
}
