/*
 * Builds a JSON request for package resources from device ID, merchant number, app version and
 * page version, with the OS type fixed. Its keys and values match those of RequestUpdateAppBean.
 */
package com.rennemex.kdbib.mobile.client.bean.request;

import org.json.JSONObject;

public class RequestUpdatePackgeResourcesBean extends com.rennemex.kdbib.mobile.client.frame.RequestBean {
    private String devId;// 设备ID
    private String customerNo;// 商户号
    private String appVersion;// 应用版本值
    private String pageVersion;// Page版本号值

    public RequestUpdatePackgeResourcesBean() {

    }

    @Override
    public byte[] generateField4Data() {
        // Android's JSONObject leaves out any key whose value is null, so fields that setData
        // never filled do not appear.
        JSONObject obj = new JSONObject();
        try {
            obj.put("di", devId);
            obj.put("cn", customerNo);
            // The OS type is a constant rather than a field, so setData cannot change it.
            obj.put("ot", "ANDROID");
            obj.put("av", appVersion);
            obj.put("pv", pageVersion);
        } catch (Exception e) {
        }

        // Exceptions from put are ignored, and the bytes hold whatever JSON was built before the
        // failure.
        return obj.toString().getBytes();

    }

    public void setData(String devId, String customerNo, String appVersion, String pageVersion) {
        this.devId = devId;
        this.customerNo = customerNo;
        this.appVersion = appVersion;
        this.pageVersion = pageVersion;
    }

    @Override
    public String toString() {
        return "RequestUpdateAppBean [devId=" + devId + ", customerNo=" + customerNo + ", appVersion=" + appVersion
                + ", pageVersion=" + pageVersion + "]";
    }

}
