// Stand-in for the AMap location SDK's AMapLocation: one fix, or an error code when there is none.
package com.amap.api.location;

public class AMapLocation {
    /** Error code of the SDK for a request that got no fix. */
    public static final int ERROR_CODE_FAILURE_LOCATION = 12;

    private final int errorCode;
    private final double latitude;
    private final double longitude;
    private final String city;
    private final String address;

    public AMapLocation(int errorCode, double latitude, double longitude, String city, String address) {
        this.errorCode = errorCode;
        this.latitude = latitude;
        this.longitude = longitude;
        this.city = city;
        this.address = address;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getCity() {
        return city;
    }

    public String getAddress() {
        return address;
    }
}
