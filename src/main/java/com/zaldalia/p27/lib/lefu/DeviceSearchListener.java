/*
 * Called once for each discovered device, then once when discovery completes.
 */
package com.zaldalia.p27.lib.lefu;

public abstract interface DeviceSearchListener {
    public abstract void discoverOneDevice(DeviceInfo deviceinfo);
    public abstract void discoverComplete();
}
