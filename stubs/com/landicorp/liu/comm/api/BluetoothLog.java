// Stand-in for the reader SDK's Bluetooth log switch.
package com.landicorp.liu.comm.api;

public class BluetoothLog {
	private static boolean enabled = true;

	public static void setBluetoothLog(boolean on) {
		enabled = on;
	}

	public static boolean isEnabled() {
		return enabled;
	}
}
