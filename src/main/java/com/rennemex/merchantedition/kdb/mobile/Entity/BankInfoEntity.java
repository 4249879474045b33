/*
 * Serializable holder that pairs a business-type string and a success string with a payload whose
 * type the caller picks through the type parameter; it only stores values, so each field stays
 * null until its setter runs.
 */
package com.rennemex.merchantedition.kdb.mobile.Entity;

import java.io.Serializable;

public class BankInfoEntity<Entity> implements Serializable {

    private String businessType;
    private Entity busData;
    private String success;

    public String getBusinessType() {
        return this.businessType;
    }

    public void setBusinessType(String businessType) {
        this.businessType = businessType;
    }

    public Entity getBusData() {
        return this.busData;
    }

    public void setBusData(Entity busData) {
        this.busData = busData;
    }

    public String getSuccess() {
        return this.success;
    }

    public void setSuccess(String success) {
        this.success = success;
    }
}
