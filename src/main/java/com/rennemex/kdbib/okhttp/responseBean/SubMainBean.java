/*
 * Holds one message from the home web page as string fields with getters only. typeId tells what
 * kind of message it is, and any field that nothing sets stays null, so readers must allow for
 * null in fields that kind of message does not use.
 */
package com.rennemex.kdbib.okhttp.responseBean;

import java.io.Serializable;

/**
 * A message that the home web page posts to the app (typeId "success", "error", ...).
 */
public class SubMainBean implements Serializable {
    private String id;
    private String typeId;
    private String url;
    private String actNo;
    private String activityPath;
    private String userType;
    private String msg;

    public String getId() {
        return id;
    }

    public String getTypeId() {
        return typeId;
    }

    public String getUrl() {
        return url;
    }

    public String getActNo() {
        return actNo;
    }

    public String getActivityPath() {
        return activityPath;
    }

    public String getUserType() {
        return userType;
    }

    public String getMsg() {
        return msg;
    }
}
