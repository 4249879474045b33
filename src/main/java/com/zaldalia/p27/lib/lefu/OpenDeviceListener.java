/*
 * Signals that the device opened, or reports an error code and message.
 */
package com.zaldalia.p27.lib.lefu;

public interface OpenDeviceListener {
	void openSucc();
	void onError(int errorCode, String message);
}
