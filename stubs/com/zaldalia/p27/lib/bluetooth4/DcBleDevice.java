// Stand-in for the reader SDK's Bluetooth LE device record (name and address of a found reader).
package com.zaldalia.p27.lib.bluetooth4;

public class DcBleDevice {
	private final String mName;
	private final String mAddress;

	public DcBleDevice(String name, String address) {
		mName = name;
		mAddress = address;
	}

	public String getDeviceName() {
		return mName;
	}

	public String getAddress() {
		return mAddress;
	}
}
