/*
 * Callback receiving the scanned Bluetooth device list, which is null with RESULT_ERROR.
 */
package com.rennemex.kdbib.mobile.bbpos;

import android.bluetooth.BluetoothDevice;

import java.util.List;

public abstract class onBTv2DeviceListRefreshCallback {
    public abstract void callback(int result, List<BluetoothDevice> deviceList);
}
