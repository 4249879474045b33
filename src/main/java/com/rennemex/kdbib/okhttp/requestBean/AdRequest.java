/*
 * Groups what is sent with one ad request: the app key and slot id as strings, plus nested objects
 * for the request id, media, mobile device, network and coordinate. Each field is only stored and
 * returned through its accessor pair, with nothing checked or defaulted, so any part left unset
 * stays null.
 */
package com.rennemex.kdbib.okhttp.requestBean;

public class AdRequest {

    private String appKey;
    private String slotId;
    private AdReq req_info;
    private AdMedia media;
    private AdMobile mobile;
    private AdNetwork network;
    private AdCoordinate coordinate;

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public String getSlotId() {
        return slotId;
    }

    public void setSlotId(String slotId) {
        this.slotId = slotId;
    }

    /**
     * The getter and setter keep the snake-case field name, so their names follow it.
     */
    public AdReq getReq_info() {
        return req_info;
    }

    public void setReq_info(AdReq req_info) {
        this.req_info = req_info;
    }

    public AdMedia getMedia() {
        return media;
    }

    public void setMedia(AdMedia media) {
        this.media = media;
    }

    public AdMobile getMobile() {
        return mobile;
    }

    public void setMobile(AdMobile mobile) {
        this.mobile = mobile;
    }

    public AdNetwork getNetwork() {
        return network;
    }

    public void setNetwork(AdNetwork network) {
        this.network = network;
    }

    public AdCoordinate getCoordinate() {
        return coordinate;
    }

    public void setCoordinate(AdCoordinate coordinate) {
        this.coordinate = coordinate;
    }
}
