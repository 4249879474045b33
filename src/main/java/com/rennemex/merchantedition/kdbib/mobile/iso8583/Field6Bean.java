/*
 * Plain holder for the order number, customer code, POS serial, MCC and notify type. The getters
 * for the order number and customer code return "N" when the stored value is null or empty, so
 * those two always give a non-empty string; the other getters return the stored value unchanged.
 */
package com.rennemex.merchantedition.kdbib.mobile.iso8583;

import android.text.TextUtils;

public class Field6Bean {
    private String extOrderNo;

    private String customerCode;

    private String posSn;

    private String mcc;

    private String notifyType;

    public String getExtOrderNo() {
        // TextUtils.isEmpty treats null and "" the same, so both give "N".
        return TextUtils.isEmpty(extOrderNo) ? "N" : extOrderNo;
    }

    public void setExtOrderNo(String extOrderNo) {
        this.extOrderNo = extOrderNo;
    }

    public String getCustomerCode() {
        return TextUtils.isEmpty(customerCode) ? "N" : customerCode;
    }

    public void setCustomerCode(String customerCode) {
        this.customerCode = customerCode;
    }

    public String getPosSn() {
        return posSn;
    }

    public void setPosSn(String posSn) {
        this.posSn = posSn;
    }

    public String getMcc() {
        return mcc;
    }

    public void setMcc(String mcc) {
        this.mcc = mcc;
    }

    public String getNotifyType() {
        return notifyType;
    }

    public void setNotifyType(String notifyType) {
        this.notifyType = notifyType;
    }
}
