package com.rennemex.kdbib.okhttp.requestBean;

/**
 * The network of the phone that asks for the ad.
 */
public class AdNetwork {
    /**
     * Setters only; both stay null until set.
     */
    private String ip;
    private String ua;

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setUa(String ua) {
        this.ua = ua;
    }
}
