// Stand-in for the reader SDK's com.elvotro.android.bluetooth.DeviceInfo: a reader found by the
// Bluetooth search (name and address).
package com.elvotro.android.bluetooth;

public class DeviceInfo {

    private final String name;
    private final String identifier;

    public DeviceInfo(String name, String identifier) {
        this.name = name;
        this.identifier = identifier;
    }

    public String getName() {
        return name;
    }

    public String getIdentifier() {
        return identifier;
    }
}
