/*
 * Callback that receives the integer error code once opening a Bluetooth device finishes.
 */
package com.newland.controller.Listener;

public interface OpenDeviceListener {

    void result(int errCode);
}
