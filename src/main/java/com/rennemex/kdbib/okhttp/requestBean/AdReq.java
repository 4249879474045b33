/*
 * Holds the single request id that AdRequest carries in its req_info field.
 */
package com.rennemex.kdbib.okhttp.requestBean;

public class AdReq {

    private String reqid;

    public String getReqid() {
        return reqid;
    }

    public void setReqid(String reqid) {
        this.reqid = reqid;
    }
}
