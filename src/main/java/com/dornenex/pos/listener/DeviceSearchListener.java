package com.dornenex.pos.listener;

import com.dornenex.pos.DeviceInfo;

/**
 * 设备搜索监听器
 */
public interface DeviceSearchListener {

	/**
	 * 搜索设备之后的回调，代表设备搜索已经完成
	 */
	public void discoverComplete();

	/**
	 * 每搜索到一个设备时执行该回调，参数是该设备的信息
	 * */
	public void discoverOneDevice(DeviceInfo deviceInfo);

}
