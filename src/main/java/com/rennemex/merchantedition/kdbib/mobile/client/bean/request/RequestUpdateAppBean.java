/*
 * Request bean for the app version check: setData stores device ID, customer number, app version
 * and page version, and generateField4Data sends them as a JSON object under the short keys di,
 * cn, av and pv, with ot fixed to ANDROID.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.bean.request;

import com.rennemex.merchantedition.kdbib.mobile.client.frame.RequestBean;

import org.json.JSONObject;

/**
 * 
 * 检测应用版本信息 请求bean
 * 
 */
/*
 * di 设备ID cn 用户编号 ot OS类型 av 应用版本号 pv 页面版本
 */
public class RequestUpdateAppBean extends RequestBean {

	private String devId;
	private String customerNo;
	private String appVersion;
	private String pageVersion;

	@Override
	public byte[] generateField4Data() {
		// On Android's org.json a put with a null value removes the key, so unset fields are left
		// out rather than sent as null.
		JSONObject jo = new JSONObject();
		try {
			jo.put("di", devId);
			jo.put("cn", customerNo);
			jo.put("ot", "ANDROID");
			jo.put("av", appVersion);
			jo.put("pv", pageVersion);
		} catch (Exception e) {
		}
		// An exception from put is swallowed and whatever JSON was built up to that point is still
		// returned.
		return jo.toString().getBytes();
	}

	public void setData(String devId, String customerNo, String appVersion,
			String pageVersion) {
		this.devId = devId;
		this.customerNo = customerNo;
		this.appVersion = appVersion;
		this.pageVersion = pageVersion;
	}

	@Override
	public String toString() {
		return "RequestUpdateAppBean [devId=" + devId + ", customerNo="
				+ customerNo + ", appVersion=" + appVersion + ", pageVersion="
				+ pageVersion + "]";
	}

}
