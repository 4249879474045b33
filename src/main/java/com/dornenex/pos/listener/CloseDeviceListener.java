/*
 * Receives one callback when the device closes; it has no error method.
 */
package com.dornenex.pos.listener;

/**
 * 关闭设备监听器
 */
public interface CloseDeviceListener {

	public void closeSucc();

}
