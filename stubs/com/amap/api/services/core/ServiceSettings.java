/*
 * Stand-in for AMap's search service (com.amap.api.services), whose server cannot be reached here:
 * only the members that AMapActivity calls, answered from the platform Geocoder.
 */
package com.amap.api.services.core;

import android.content.Context;

/** Records the user's privacy consent, which the search service needs before it answers. */
public class ServiceSettings {
    static boolean privacyShown;
    static boolean privacyAgreed;

    public static void updatePrivacyShow(Context context, boolean isContains, boolean isShow) {
        privacyShown = isContains && isShow;
    }

    public static void updatePrivacyAgree(Context context, boolean isAgree) {
        privacyAgreed = isAgree;
    }
}
