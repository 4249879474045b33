/*
 * Collects device and app details for activation and sends them in field 4 as a JSON object.
 * setData fills every field and sets the OS type to android. generateField4Data maps each field to
 * a short key and serializes the object to bytes. Called before setData, it produces an object
 * with no device data.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.bean.request;

import org.json.JSONObject;

/**
 * 激活接口Bean
 *
 */
public class RequestDevMerchantBean extends com.rennemex.merchantedition.kdbib.mobile.client.frame.RequestBean {
    private String devId;//udid
    private String customerNo;//商户号
    private String deviceModel;//手机型号
    private String resolution;//像素
    private String osType;//操作系统
    private String osVersion;//操作系统的版本
    private String appVersion;//app的版本号
    private String pageVersion;

    @Override
    public byte[] generateField4Data() {
        // Keys are short: di for devId, cn for customerNo, and so on; org.json drops a key whose
        // value is null instead of writing null.
        JSONObject object = new JSONObject();
        try {
            object.put("di", devId);
            object.put("cn", customerNo);
            object.put("dm", deviceModel);
            object.put("r", resolution);
            object.put("ot", osType);
            object.put("ov", osVersion);
            object.put("av", appVersion);
            object.put("pv", pageVersion);
        } catch (Exception e) {
        }
        // Any exception from put is ignored, so every key added before the failure is still
        // serialized and sent.
        return object.toString().getBytes();
    }

    public void setData(String devId, String customerNo, String deviceModel, String resolution, String osVersion, String appVersion, String pageVersion) {
        this.devId = devId;
        this.customerNo = customerNo;
        this.deviceModel = deviceModel;
        this.resolution = resolution;
        // osType is not a setData parameter; after setData it is always android.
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
