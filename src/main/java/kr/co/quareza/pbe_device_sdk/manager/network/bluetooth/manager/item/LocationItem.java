/*
 * Holds a latitude and longitude pair as public fields, set by the constructor.
 */
package kr.co.quareza.pbe_device_sdk.manager.network.bluetooth.manager.item;

public class LocationItem {

    public double mLatitude;
    public double mLongitude;

    public LocationItem(double lat, double lng) {
        mLatitude = lat;
        mLongitude = lng;
    }
}
