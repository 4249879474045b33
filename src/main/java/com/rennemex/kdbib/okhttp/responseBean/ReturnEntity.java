/*
 * Progress-query result with six string fields behind getters and setters: a result code, a result
 * message, a credit qualification status, and three fields named cn, oc and ot.
 */
package com.rennemex.kdbib.okhttp.responseBean;

import java.io.Serializable;

/**
 * desc   : 我的进度查询
 */

public class ReturnEntity implements Serializable {
    private String resultMsg;
    private String cn;
    private String oc;
    private String ot;
    /**
     * resultCode and resultMsg belong to this class alone. It extends no response base, so it has
     * no returnCode or success fields, and it has no toString of its own, so printing it gives
     * only Object's class-and-hash form.
     */
    private String resultCode;
    private String creditQualificationStatus;

    public String getResultMsg() {
        return resultMsg;
    }

    public void setResultMsg(String resultMsg) {
        this.resultMsg = resultMsg;
    }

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
}
