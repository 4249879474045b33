/*
 * Holds a VIPContent payload in busData next to a success flag and a reason text, all read and
 * written through getters and setters. success is a String, so callers compare text rather than
 * test a boolean.
 */
package com.rennemex.kdbib.okhttp.responseBean;

public class VIPWrapper {
    private VIPContent busData;
    private String success ;
    private String reason ;

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public VIPContent getBusData() {
        return busData;
    }

    public void setBusData(VIPContent busData) {
        this.busData = busData;
    }

    public String getSuccess() {
        return success;
    }

    public void setSuccess(String success) {
        this.success = success;
    }

    @Override
    public String toString() {
        return "VIPWrapper{" +
                "busData=" + busData +
                ", success='" + success + '\'' +
                ", reason='" + reason + '\'' +
                '}';
    }
}
