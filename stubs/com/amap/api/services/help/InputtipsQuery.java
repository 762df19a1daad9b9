/*
 * Stand-in for AMap's search service (com.amap.api.services), whose server cannot be reached here:
 * only the members that AMapActivity calls, answered from the platform Geocoder.
 */
package com.amap.api.services.help;

public class InputtipsQuery {
    private final String keyword;
    private final String city;

    public InputtipsQuery(String keyword, String city) {
        this.keyword = keyword;
        this.city = city;
    }

    public String getKeyword() {
        return keyword;
    }

    public String getCity() {
        return city;
    }
}
