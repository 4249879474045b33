package com.rennemex.kdbib.mobile.client.bean.lefut;

import java.util.List;

/**
 * 我的设备列表实体类
 * 
 * 
 */
public class OwnDevResult {

	/**
	 * 设备列表
	 */
	public List<OwnDeviceVO> devList;
}
