/*
 * Stands alone rather than extending a response base, so it declares its own errCode and errMsg
 * next to the posList of entries.
 */
package com.rennemex.kdbib.okhttp.responseBean;

import java.util.ArrayList;

public class DeviceInfoListBean {

	public String errCode;
	public String errMsg;
	public ArrayList<FindDeviceInfoBean> posList;

	/**
	 * Returns the same list object, so caller changes show up here; null until set.
	 */
	public ArrayList<FindDeviceInfoBean> getPosList() {
		return posList;
	}

	public void setPosList(ArrayList<FindDeviceInfoBean> posList) {
		this.posList = posList;
	}
	@Override
	public String toString() {
		return "DeviceInfoListBean{" +
				"errCode='" + errCode + '\'' +
				", errMsg='" + errMsg + '\'' +
				", posList=" + posList +
				'}';
	}
}
