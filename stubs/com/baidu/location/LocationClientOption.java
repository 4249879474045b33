// Stand-in for the Baidu location SDK's LocationClientOption: the request settings the app passes
// to LocationClient (only the scan span and the address flag change what the stand-in does).
package com.baidu.location;

public class LocationClientOption {
    public enum LocationMode { Hight_Accuracy, Battery_Saving, Device_Sensors }

    int scanSpan;
    boolean needAddress;

    public void setLocationMode(LocationMode mode) {
    }

    /**
     * Ignored here, unlike the SDK, which converts coordinates.
     */
    public void setCoorType(String coorType) {
    }

    public void setAddrType(String addrType) {
        needAddress = "all".equals(addrType);
    }

    /** Below 1000 ms the client locates once; from 1000 ms on it repeats at that interval. */
    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }

    public void setIsNeedAddress(boolean needAddress) {
        this.needAddress = needAddress;
    }
}
