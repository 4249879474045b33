// Stand-in for the reader SDK's com.elvotro.android.bluetooth.DeviceSearchListener: what the
// Bluetooth search and the link report (see com.elvotro.protol.android.BLECommandController).
package com.elvotro.android.bluetooth;

public interface DeviceSearchListener {

    void discoverOneDevice(DeviceInfo deviceInfo);

    void discoverComplete();

    void disConnected();
}
