/*
 * Abstract callback that subclasses implement to receive an integer code together with a list of
 * Bluetooth devices.
 */
package com.rennemex.merchantedition.kdbib.mobile.bbpos;

import android.bluetooth.BluetoothDevice;

import java.util.List;

public abstract class onBTv2DeviceListRefreshCallback {

    public abstract void callback(final int code, final List<BluetoothDevice> deviceList);
}
