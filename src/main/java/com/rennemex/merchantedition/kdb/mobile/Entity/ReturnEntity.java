/*
 * Serializable response holder of six string fields plus a payload of caller-chosen type, exposed
 * through plain getters and setters with no checks or conversion, so every field is null until
 * set.
 */
package com.rennemex.merchantedition.kdb.mobile.Entity;

import java.io.Serializable;

public class ReturnEntity<Entity> implements Serializable {

    private String cn;
    private String oc;
    private String ot;
    private String resultCode;
    private String creditQualificationStatus;
    /**
     * success holds text rather than a boolean; the holder neither parses nor checks it.
     */
    private String success;
    /**
     * Entity here is a type variable, not a class; Java serialization of this object throws
     * NotSerializableException if data holds a value whose class does not implement Serializable.
     */
    private Entity data;

    public String getCn() {
        return cn;
    }

    public void setCn(String cn) {
        this.cn = cn;
    }

    public String getOc() {
        return oc;
    }

    public void setOc(String oc) {
        this.oc = oc;
    }

    public String getOt() {
        return ot;
    }

    public void setOt(String ot) {
        this.ot = ot;
    }

    public String getResultCode() {
        return resultCode;
    }

    public void setResultCode(String resultCode) {
        this.resultCode = resultCode;
    }

    public String getCreditQualificationStatus() {
        return creditQualificationStatus;
    }

    public void setCreditQualificationStatus(String creditQualificationStatus) {
        this.creditQualificationStatus = creditQualificationStatus;
    }

    public String getSuccess() {
        return success;
    }

    public void setSuccess(String success) {
        this.success = success;
    }

    public Entity getData() {
        return data;
    }

    public void setData(Entity data) {
        this.data = data;
    }


}
