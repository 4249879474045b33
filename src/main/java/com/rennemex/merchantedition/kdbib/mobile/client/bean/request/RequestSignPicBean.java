/*
 * Carries an ISO 8583 message for a signature upload. generateField4Data returns the message
 * bytes, while getExtData builds a separate pipe-joined text of purchase time, amount and customer
 * code. The two-argument setData leaves the amount and customer code unchanged.
 */
package com.rennemex.merchantedition.kdbib.mobile.client.bean.request;

import android.text.TextUtils;

import java.util.Arrays;

/**
 * 类名：签名图片
 *
 */
public class RequestSignPicBean extends com.rennemex.merchantedition.kdbib.mobile.client.frame.RequestBean {
    /**
     * 8583报文
     */
    private byte[] msg8583;
    /**
     * 交易时间替换域
     */
    private String purchaseTime;
    private String currAmount;
    private String customerCode;

    @Override
    public byte[] generateField4Data() {

        // Returns the stored array itself, so later changes to that array show in the payload.
        return msg8583;
    }

    public void setData(byte[] msg8583, String purchaseTime, String currAmount, String customerCode) {
        this.msg8583 = msg8583;
        this.purchaseTime = purchaseTime;
        this.currAmount = currAmount;
        this.customerCode = customerCode;
    }

    public void setData(byte[] msg8583, String purchaseTime) {
        this.msg8583 = msg8583;
        this.purchaseTime = purchaseTime;
    }

    public String getPurchaseTime() {
        return purchaseTime;
    }

    public String getExtData() {
        StringBuffer bf1 = new StringBuffer();

        // Each null or empty value becomes N, so time 0912 with no amount and customer C1 gives
        // 0912|N|C1.
        bf1.append(TextUtils.isEmpty(purchaseTime) ? "N" : purchaseTime).append("|").append(TextUtils.isEmpty(currAmount) ? "N" : currAmount).append("|").append(TextUtils.isEmpty(customerCode) ? "N" : customerCode);

        return bf1.toString();
    }

    @Override
    public String toString() {
        // Arrays.toString lists every message byte, or prints null when no message is set.
        return "RequestSignPicBean [msg8583=" + Arrays.toString(msg8583)
                + ", purchaseTime=" + purchaseTime + ", field5=" + field5
                + ", operatorCode=" + operatorCode + ", loginKey=" + loginKey
                + ", macKey=" + macKey + "]";
    }
}
