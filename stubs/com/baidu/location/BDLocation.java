// Stand-in for the Baidu location SDK's BDLocation: one fix (or the lack of one) as the
// LocationClient stand-in reports it.
package com.baidu.location;

public class BDLocation {
    /** Location types of the SDK: a GPS fix, and no fix at all. */
    public static final int TypeGpsLocation = 61;
    public static final int TypeNone = 62;

    private final int locType;
    private final double latitude;
    private final double longitude;
    private final String city;
    private final String addrStr;

    public BDLocation(int locType, double latitude, double longitude, String city, String addrStr) {
        this.locType = locType;
        this.latitude = latitude;
        this.longitude = longitude;
        this.city = city;
        this.addrStr = addrStr;
    }

    public int getLocType() {
        return locType;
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

    public String getAddrStr() {
        return addrStr;
    }
}
