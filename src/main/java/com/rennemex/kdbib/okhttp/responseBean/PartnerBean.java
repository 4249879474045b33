/*
 * Holds three strings, a partner flag, a partner code and a url, each behind a getter and setter
 * with no checks or defaults.
 */
package com.rennemex.kdbib.okhttp.responseBean;

import java.io.Serializable;

/**
 * desc  : 社区服务参数
 */
public class PartnerBean implements Serializable{
    /**
     * This is a String rather than a boolean, so callers compare its text and must handle null.
     */
    private String isPartner;
    private String partnerCode;
    private String url;

    public String getIsPartner() {
        return isPartner;
    }

    public void setIsPartner(String isPartner) {
        this.isPartner = isPartner;
    }

    public String getPartnerCode() {
        return partnerCode;
    }

    public void setPartnerCode(String partnerCode) {
        this.partnerCode = partnerCode;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

}
