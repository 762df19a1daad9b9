/*
 * Stand-in for AMap's search service (com.amap.api.services), whose server cannot be reached here:
 * only the members that AMapActivity calls, answered from the platform Geocoder.
 */
package com.amap.api.services.core;

public class PoiItem {
    private final LatLonPoint latLonPoint;

    public PoiItem(LatLonPoint latLonPoint) {
        this.latLonPoint = latLonPoint;
    }

    public LatLonPoint getLatLonPoint() {
        return latLonPoint;
    }
}
