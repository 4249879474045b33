/*
 * Describes the phone for an ad request in write-only fields: each setter stores a value and
 * nothing in the class reads it back. The values can only leave through something that reads the
 * fields directly, such as a reflection-based serializer.
 */
package com.rennemex.kdbib.okhttp.requestBean;

/**
 * The phone that asks for the ad.
 */
public class AdMobile {
    private String os;
    private String os_version;
    private String vendor;
    private String model;
    private String mac;
    private String android_id;
    private String identify_type;
    private String udid;
    private String operator;
    private String network;
    /**
     * Ints that are never set stay 0, and strings that are never set stay null, so a serializer
     * sees those defaults for any setter not called.
     */
    private int width;
    private int height;

    public void setOs(String os) {
        this.os = os;
    }

    public void setOs_version(String os_version) {
        this.os_version = os_version;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setAndroid_id(String android_id) {
        this.android_id = android_id;
    }

    public void setIdentify_type(String identify_type) {
        this.identify_type = identify_type;
    }

    public void setUdid(String udid) {
        this.udid = udid;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public void setNetwork(String network) {
        this.network = network;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }
}
