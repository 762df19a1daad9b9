/*
 * Stand-in for AMap's search service (com.amap.api.services), whose server cannot be reached here:
 * only the members that AMapActivity calls, answered from the platform Geocoder.
 */
package com.amap.api.services.help;

import com.amap.api.services.core.LatLonPoint;

public class Tip {
    private final String name;
    private final String poiID;
    private final LatLonPoint point;

    Tip(String name, String poiID, LatLonPoint point) {
        this.name = name;
        this.poiID = poiID;
        this.point = point;
    }

    public String getName() {
        return name;
    }

    public String getPoiID() {
        return poiID;
    }

    public LatLonPoint getPoint() {
        return point;
    }
}
