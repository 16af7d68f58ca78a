// Stand-in for the Baidu location SDK (native code and Baidu's server are not usable here):
// one location result, filled by LocationClient from Android's LocationManager and Geocoder.
package com.baidu.location;

public class BDLocation {
    public static final int TypeNone = 0;
    public static final int TypeGpsLocation = 61;
    public static final int TypeNetWorkLocation = 161;

    int locType = TypeNone;
    double latitude;
    double longitude;
    String country;
    String province;
    String city;
    String district;
    String street;
    String locationDescribe;

    public int getLocType() {
        return locType;
    }

    /**
     * Android's WGS84 degrees as given; the real SDK converts to the coordinate system chosen in
     * its option.
     */
    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getCountry() {
        return country;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getDistrict() {
        return district;
    }

    public String getStreet() {
        return street;
    }

    public String getLocationDescribe() {
        return locationDescribe;
    }
}
