/*
 * Reports battery level as a DeviceElectricity value, with no error callback.
 */
package com.zaldalia.p27.lib.lefu;

public interface GetDeviceElectricityListener {
	void onGetDeviceElectricitySucc(DeviceElectricity deviceElectricity);
}
