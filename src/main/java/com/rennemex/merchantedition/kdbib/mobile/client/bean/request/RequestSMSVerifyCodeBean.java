/*
 * Requests a verification code for a phone number, and the phone number alone is sent as the field
 * 4 payload.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.bean.request;

/**
 * 获取验证码
 *
 */
public class RequestSMSVerifyCodeBean extends com.rennemex.merchantedition.kdbib.mobile.client.frame.RequestBean {
    private String phoneNo;

    @Override
    public byte[] generateField4Data() {
        // Throws NullPointerException if setData was not called with a phone number.
        return phoneNo.toString().getBytes();
    }

    public void setData(String phoneNo) {
        this.phoneNo = phoneNo;
    }

    @Override
    public String toString() {
        return "RequestSMSVerifyCodeBean [phoneNo=" + phoneNo + ", field5="
                + field5 + ", operatorCode=" + operatorCode + ", loginKey="
                + loginKey + ", macKey=" + macKey + "]";
    }

}
