// Stand-in for the reader SDK's Bluetooth state callback: scan state 1 = device found, 0 = scan
// over; connect state 1 = connected, 0 = connect failed, any other = disconnected.
package com.zaldalia.p27.lib.inter;

import com.zaldalia.p27.lib.bluetooth4.DcBleDevice;

public interface BlueStateListener {
	void scanDeviceState(int state, DcBleDevice dcdevice);

	void conDeviceState(int state, DcBleDevice dcBleDevice);

	void deviceNoConnect();
}
