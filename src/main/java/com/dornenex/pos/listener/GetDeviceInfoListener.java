/*
 * Reports a device info request as a filled MPosDeviceInfo, or as an error code with a message.
 */
package com.dornenex.pos.listener;

import com.dornenex.pos.MPosDeviceInfo;

public interface GetDeviceInfoListener {

	public void onGetDeviceInfoSucc(MPosDeviceInfo deviceInfo);

	public void onError(int errorCode, String message);

}
