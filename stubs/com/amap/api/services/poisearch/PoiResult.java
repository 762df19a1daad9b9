/*
 * Stand-in for AMap's search service (com.amap.api.services), whose server cannot be reached here:
 * only the members that AMapActivity calls, answered from the platform Geocoder.
 */
package com.amap.api.services.poisearch;

public class PoiResult {
}
