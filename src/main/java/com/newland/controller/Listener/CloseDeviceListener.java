/*
 * Callback that receives the integer error code once the Bluetooth connection has been closed.
 */
package com.newland.controller.Listener;

public interface CloseDeviceListener {

    /**
     * 关闭蓝牙设备的command回调
     *
     * @param errCode
     */
    void result(int errCode);
}
