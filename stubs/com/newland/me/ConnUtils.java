// Stand-in for the card-reader SDK class com.newland.me.ConnUtils (the entry to the SDK's device
// manager); only the member the reader code calls.
package com.newland.me;

public class ConnUtils {

    private static final DeviceManager MANAGER = new DeviceManager();

    public static DeviceManager getDeviceManager() {
        return MANAGER;
    }
}
