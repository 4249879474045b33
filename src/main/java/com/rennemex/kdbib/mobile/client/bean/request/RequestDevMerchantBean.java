/*
 * Reports device and app details as a JSON object for the field 4 payload. setData fills seven
 * values and fixes the OS type to "android". generateField4Data maps each field to a short key and
 * encodes the JSON text as bytes.
 */
package com.rennemex.kdbib.mobile.client.bean.request;

import org.json.JSONObject;

public class RequestDevMerchantBean extends com.rennemex.kdbib.mobile.client.frame.RequestBean {

	private String devId;// 设备ID
	private String customerNo;// 商户号
	private String deviceModel;// 型号
	private String resolution;// 设备分辨率
	private String osType;// 系统类型
	private String osVersion;// 系统版本
	private String appVersion;// 应用版本值
	private String pageVersion;// Page版本号值

	public RequestDevMerchantBean() {

	}

	@Override
	public byte[] generateField4Data() {
		// Android's JSONObject removes a key when its value is null, so fields that were never set
		// are left out of the JSON instead of appearing as null.
		JSONObject obj = new JSONObject();
		// Each key is tied to the field it is paired with here, and renaming a key changes what
		// the receiver gets.
		try {
			obj.put("di", devId);
			obj.put("cn", customerNo);
			obj.put("dm", deviceModel);
			obj.put("r", resolution);
			obj.put("ot", osType);
			obj.put("ov", osVersion);
			obj.put("av", appVersion);
			obj.put("pv", pageVersion);
		} catch (Exception e) {
		}

		// An exception from put is swallowed, so the JSON keeps only the keys added before the
		// failure.
		return obj.toString().getBytes();

	}

	public void setData(String devId, String customerNo, String deviceModel,
			String resolution, String osVersion, String appVersion,
			String pageVersion) {
		this.devId = devId;
		this.customerNo = customerNo;
		this.deviceModel = deviceModel;
		this.resolution = resolution;
		// osType is not a parameter, and every call overwrites it with "android".
		this.osType = "android";
		this.osVersion = osVersion;
		this.appVersion = appVersion;
		this.pageVersion = pageVersion;
	}

	@Override
	public String toString() {
		return "RequestDevMerchantBean [devId=" + devId + ", customerNo="
				+ customerNo + ", deviceModel=" + deviceModel + ", resolution="
				+ resolution + ", osType=" + osType + ", osVersion="
				+ osVersion + ", appVersion=" + appVersion + ", pageVersion="
				+ pageVersion + "]";
	}

}
