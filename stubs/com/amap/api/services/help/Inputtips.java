/*
 * Stand-in for AMap's search service (com.amap.api.services), whose server cannot be reached here:
 * only the members that AMapActivity calls, answered from the platform Geocoder.
 */
package com.amap.api.services.help;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.amap.api.services.core.LatLonPoint;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Input tips for a keyword (and city), from the platform Geocoder; answers on the main thread
 * with code 1000 and one Tip per address found.
 */
public class Inputtips {
    public static final int CODE_SUCCESS = 1000;
    public static final int CODE_LOOKUP_FAILED = 1804;
    private static final int MAX_TIPS = 10;

    public interface InputtipsListener {
        void onGetInputtips(List<Tip> tips, int rCode);
    }

    private final Context context;
    private final InputtipsQuery query;
    private InputtipsListener listener;

    public Inputtips(Context context, InputtipsQuery query) {
        this.context = context.getApplicationContext();
        this.query = query;
    }

    public void setInputtipsListener(InputtipsListener listener) {
        this.listener = listener;
    }

    @SuppressWarnings("deprecation")
    public void requestInputtipsAsyn() {
        String name = TextUtils.isEmpty(query.getCity()) ? query.getKeyword() : query.getKeyword() + " " + query.getCity();
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            List<Tip> tips = new ArrayList<>();
            int code = CODE_SUCCESS;
            try {
                List<Address> addresses = new Geocoder(context).getFromLocationName(name, MAX_TIPS);
                for (Address address : addresses == null ? new ArrayList<Address>() : addresses) {
                    tips.add(toTip(address));
                }
            } catch (IOException | IllegalArgumentException e) {
                code = CODE_LOOKUP_FAILED;
            }
            int rCode = code;
            main.post(() -> {
                if (listener != null) {
                    listener.onGetInputtips(tips, rCode);
                }
            });
        }).start();
    }

    private static Tip toTip(Address address) {
        String name = address.getFeatureName() != null ? address.getFeatureName()
                : address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0) : "";
        if (!address.hasLatitude() || !address.hasLongitude()) {
            return new Tip(name, null, null);
        }
        LatLonPoint point = new LatLonPoint(address.getLatitude(), address.getLongitude());
        // The poiID here is the point's "lat,lng" text, not a POI id from AMap's server as in the
        // real Tip.
        return new Tip(name, point.toString(), point);
    }
}
