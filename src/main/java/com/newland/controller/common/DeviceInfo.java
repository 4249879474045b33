/*
 * Holds a Bluetooth device's name and address in public fields. The constructor sets both fields,
 * and DeviceSearchListener passes objects of this type.
 */
package com.newland.controller.common;

public class DeviceInfo {
    public String bluetoothName = "";
    public String address = "";

    public DeviceInfo(String bluetoothName, String address) {
        this.bluetoothName = bluetoothName;
        this.address = address;
    }
}
