// Stand-in for the reader vendor's com.dralero.mpos.bluetooth.MposDevice: a reader found by a
// Bluetooth search (name and address).
package com.dralero.mpos.bluetooth;

public class MposDevice {

    private final String name;
    private final String address;

    public MposDevice(String name, String address) {
        this.name = name;
        this.address = address;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }
}
