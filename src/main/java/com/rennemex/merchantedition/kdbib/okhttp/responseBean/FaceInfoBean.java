/*
 * Response bean with a boxed Double limit amount and an ID number; limitAmount is null until set,
 * so unboxing it to a double would then throw.
 */
package com.rennemex.merchantedition.kdbib.okhttp.responseBean;

public class FaceInfoBean extends BaseResponseBean {
    private Double limitAmount;
    private String idNo;

    public Double getLimitAmount() {
        return limitAmount;
    }

    public void setLimitAmount(Double limitAmount) {
        this.limitAmount = limitAmount;
    }

    public String getIdNo() {
        return idNo;
    }

    public void setIdNo(String idNo) {
        this.idNo = idNo;
    }
}
