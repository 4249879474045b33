/*
 * Serializable holder of business type, business data and success strings. It is not a
 * BaseResponseBean subclass, so success is its own field and the other status fields are absent.
 */
package com.rennemex.kdbib.okhttp.responseBean;

import java.io.Serializable;

public class BankInfoEntity implements Serializable {

    private String businessType;
    private String busData;
    private String success;

    public String getBusinessType() {
        return businessType;
    }

    public void setBusinessType(String businessType) {
        this.businessType = businessType;
    }

    public String getBusData() {
        return busData;
    }

    public void setBusData(String busData) {
        this.busData = busData;
    }

    public String getSuccess() {
        return success;
    }

    public void setSuccess(String success) {
        this.success = success;
    }
}
