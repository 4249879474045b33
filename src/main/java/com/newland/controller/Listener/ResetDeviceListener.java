/*
 * Callback that receives the integer error code after the device parameters are reset.
 */
package com.newland.controller.Listener;

public interface ResetDeviceListener {

    void result(int errCode );
}
