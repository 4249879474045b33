package com.rennemex.kdbib.okhttp.requestBean;

/**
 * Where the phone is, for the ad request.
 */
public class AdCoordinate {
    /**
     * Setters only; nothing in this class reads the fields back. Unset values stay 0.
     */
    private double lat;
    private double lng;
    private long timestamp;

    public void setLat(double lat) {
        this.lat = lat;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
