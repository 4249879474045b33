package com.rennemex.kdbib.okhttp.requestBean;

/**
 * The app that asks for the ad.
 */
public class AdMedia {
    /**
     * Setters only; both fields stay null until set.
     */
    private String app_version;
    private String package_name;

    public void setApp_version(String app_version) {
        this.app_version = app_version;
    }

    public void setPackage_name(String package_name) {
        this.package_name = package_name;
    }
}
