/*
 * Device ability contract whose one call returns device details as an untyped HashMap.
 */
package com.cylalix.device.ability;

import java.util.HashMap;

public interface DeviceInfoAbility extends DeviceAbility {
	/**
	 * 获取设备信息
	 * 
	 * @return 设备信息
	 */
	public HashMap getDeviceInfo();
}
