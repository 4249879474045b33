/*
 * Describes one card reader as private strings read through getters, plus two public time fields
 * that callers read directly. Values such as isExpire are strings rather than booleans, so callers
 * compare text.
 */
package com.rennemex.kdbib.okhttp.responseBean;

import java.io.Serializable;

/**
 * One card reader bound to the merchant.
 */
public class FindDeviceInfoBean implements Serializable {
    private String type;
    private String posName;
    private String posSn;
    private String posMac;
    private String uuid;
    private String activityCode;
    private String isActivitySn;
    private String isFRE;
    private String isExpire;
    /** The period of the reader's activity (offer): start and end. */
    public String effectTime;
    /**
     * Public with no getter, so callers read and write it directly; it pairs with effectTime
     * above.
     */
    public String expireTime;

    public String getType() {
        return type;
    }

    public String getPosName() {
        return posName;
    }

    public String getPosSn() {
        return posSn;
    }

    public String getPosMac() {
        return posMac;
    }

    public String getUuid() {
        return uuid;
    }

    public String getActivityCode() {
        return activityCode;
    }

    public String getIsActivitySn() {
        return isActivitySn;
    }

    public String getIsFRE() {
        return isFRE;
    }

    public String getIsExpire() {
        return isExpire;
    }
}
