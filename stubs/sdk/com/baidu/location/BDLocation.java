// Stand-in for the Baidu location SDK class com.baidu.location.BDLocation (one location result).
package com.baidu.location;

public class BDLocation {
    private final double latitude;
    private final double longitude;
    private final String addrStr;

    BDLocation(double latitude, double longitude, String addrStr) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.addrStr = addrStr;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /** the address, or null when none is known */
    public String getAddrStr() {
        return addrStr;
    }
}
