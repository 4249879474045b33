package com.newland.controller.Listener;

import com.newland.controller.common.DeviceInfo;

/**
 * Called once for each discovered device, so it may fire many times.
 */
public interface DeviceSearchListener {

    /**
     * 搜索好一个设备的回调函数
     *
     * @param dev
     * @param errCode
     */
    void discoverOneDevice(DeviceInfo dev, int errCode);
}
