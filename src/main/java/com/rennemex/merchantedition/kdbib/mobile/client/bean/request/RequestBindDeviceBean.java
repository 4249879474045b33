/*
 * Carries a device serial number as the entire field 4 payload, encoded with the platform default
 * charset.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.bean.request;

/**
 * 绑定设备
 *
 */
public class RequestBindDeviceBean extends com.rennemex.merchantedition.kdbib.mobile.client.frame.RequestBean {
    private String sn;

    @Override
    public byte[] generateField4Data() {

        // Throws NullPointerException when setData has not set sn.
        return sn.toString().getBytes();
    }

    public void setData(String sn) {
        this.sn = sn;
    }

    @Override

    public String toString() {
        return "RequestBindDeviceBean [sn=" + sn + ", field5=" + field5
                + ", operatorCode=" + operatorCode + ", loginKey=" + loginKey
                + ", macKey=" + macKey + "]";
    }
}
