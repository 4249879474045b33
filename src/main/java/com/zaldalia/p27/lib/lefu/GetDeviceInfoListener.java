/*
 * Returns an MPosDeviceInfo on success, otherwise an error code and message.
 */
package com.zaldalia.p27.lib.lefu;

public interface GetDeviceInfoListener {
	void onGetDeviceInfoSucc(MPosDeviceInfo deviceInfo);
	void onError(int errorCode, String message);
}
