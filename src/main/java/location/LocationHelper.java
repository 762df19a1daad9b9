/*
 * Turns location fixes into place maps through the Geocoder, for the last known location, for one
 * fresh GPS fix or for a given point. For callbacks the geocoding runs on a new thread and the
 * result is posted to the main looper, while getLastLocation geocodes on the caller's thread. A
 * single one-shot listener at a time is kept in onceListener, and destroy removes it.
 */
package location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.amap.api.maps2d.model.LatLng;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Location fixes from the platform LocationManager and their addresses from the Geocoder. A place
 * is a map with lat, lng (Double), aoiName (the address line), city and the other address parts
 * it has.
 */
@SuppressLint("MissingPermission")
public class LocationHelper {
    public static final int ERROR_NONE = 0;
    public static final int ERROR_NO_ADDRESS = 1;

    /**
     * errorCode is ERROR_NONE or ERROR_NO_ADDRESS; place holds lat and lng in both cases.
     */
    public interface PlaceCallback {
        void onResult(Map<String, Object> place, int errorCode);
    }

    private final Context context;
    private final LocationManager locationManager;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The pending one-shot listener, or null when none is registered.
     */
    private LocationListener onceListener;

    public LocationHelper(Context context) {
        this.context = context.getApplicationContext();
        locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * The last known place, GPS first, then network; null when there is none.
     */
    public Map<String, Object> getLastLocation() {
        Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (location == null) {
            location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        if (location == null) {
            return null;
        }
        Map<String, Object> place = new HashMap<>();
        // The lookup's error code is dropped, so a place without an address still comes back with
        // lat and lng.
        lookUp(location.getLatitude(), location.getLongitude(), place);
        return place;
    }

    /**
     * Asks GPS for one fresh fix and answers with its place on the main thread.
     */
    public void locateOnce(PlaceCallback callback) {
        // Removing any earlier listener first keeps at most one request running.
        destroy();
        onceListener = new LocationListener() {
            @Override
            public void onLocationChanged(@NonNull Location location) {
                // The listener removes itself on the first fix, so later fixes never start a
                // second search.
                destroy();
                search(location.getLatitude(), location.getLongitude(), callback);
            }
        };
        // Zero minimum time and distance take the first fix as soon as it comes; the listener runs
        // on the main looper.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, onceListener, Looper.getMainLooper());
    }

    public void searchAddress(Context context, LatLng latLng, PlaceCallback callback) {
        search(latLng.latitude, latLng.longitude, callback);
    }

    public void destroy() {
        if (onceListener != null) {
            locationManager.removeUpdates(onceListener);
            onceListener = null;
        }
    }

    private void search(double lat, double lng, PlaceCallback callback) {
        // Geocoder lookups block, so each search runs on a thread of its own.
        new Thread(() -> {
            Map<String, Object> place = new HashMap<>();
            int errorCode = lookUp(lat, lng, place);
            // The callback always runs on the main thread.
            mainHandler.post(() -> callback.onResult(place, errorCode));
        }).start();
    }

    /**
     * Fills the place with the point and the Geocoder's address for it.
     */
    @SuppressWarnings("deprecation")
    private int lookUp(double lat, double lng, Map<String, Object> place) {
        // Coordinates go in before the lookup, so they stay in the place whatever fails below.
        place.put("lat", lat);
        place.put("lng", lng);
        List<Address> addresses;
        try {
            addresses = new Geocoder(context).getFromLocation(lat, lng, 1);
        } catch (IOException | IllegalArgumentException e) {
            return ERROR_NO_ADDRESS;
        }
        if (addresses == null || addresses.isEmpty()) {
            return ERROR_NO_ADDRESS;
        }
        Address address = addresses.get(0);
        // getMaxAddressLineIndex is -1 when the address has no lines; the feature name is used
        // then.
        putIfPresent(place, "aoiName", address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0) : address.getFeatureName());
        putIfPresent(place, "country", address.getCountryName());
        putIfPresent(place, "province", address.getAdminArea());
        putIfPresent(place, "city", address.getLocality());
        putIfPresent(place, "district", address.getSubLocality());
        putIfPresent(place, "street", address.getThoroughfare());
        return ERROR_NONE;
    }

    private static void putIfPresent(Map<String, Object> place, String key, String value) {
        // A missing address part leaves no key rather than a null value.
        if (value != null) {
            place.put(key, value);
        }
    }
}
