// Stand-in for the card-reader SDK class com.newland.mtypex.bluetooth.BlueToothV100ConnParams (the Bluetooth address of the reader to connect); only the members the reader code calls.
package com.newland.mtypex.bluetooth;

public class BlueToothV100ConnParams {

    private final String address;

    public BlueToothV100ConnParams(String address) {
        this.address = address;
    }

    public String getAddress() {
        return address;
    }
}
