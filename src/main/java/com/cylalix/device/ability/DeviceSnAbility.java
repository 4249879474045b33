/*
 * Device ability contract exposing one call that returns the device serial number as a string.
 */
package com.cylalix.device.ability;

/**
 * 
 * 获取设备的sn号
 * 
 */
public interface DeviceSnAbility extends DeviceAbility {
	public String getDeviceSN();
}
