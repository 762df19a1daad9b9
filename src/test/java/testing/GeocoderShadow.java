/*
 * Replaces Geocoder in Robolectric tests with lookups in two static tables that tests fill.
 * byPoint maps a position, rounded to four decimals, to one address, and byName is returned whole
 * for any name query. Both tables are shared by every Geocoder instance the code creates.
 */
package testing;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A Geocoder for tests that knows the addresses a test gives it, for every Geocoder the code makes.
 */
@Implements(Geocoder.class)
public class GeocoderShadow {
    public static final Map<String, Address> byPoint = new HashMap<>();
    public static final List<Address> byName = new ArrayList<>();

    public static Address address(double lat, double lng, String line, String city) {
        Address address = new Address(Locale.CHINA);
        address.setLatitude(lat);
        address.setLongitude(lng);
        address.setAddressLine(0, line);
        address.setFeatureName(line);
        address.setLocality(city);
        return address;
    }

    public static void know(Address address) {
        byPoint.put(key(address.getLatitude(), address.getLongitude()), address);
    }

    private static String key(double lat, double lng) {
        // Locale.ROOT keeps the dot as the decimal separator. 31.23041 and 31.23039 both give
        // "31.2304", so nearby points match.
        return String.format(Locale.ROOT, "%.4f,%.4f", lat, lng);
    }

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double lat, double lng, int max) {
        // The max argument is ignored. An unknown point gives an empty list, not null.
        Address address = byPoint.get(key(lat, lng));
        List<Address> found = new ArrayList<>();
        if (address != null) {
            found.add(address);
        }
        return found;
    }

    @Implementation
    protected List<Address> getFromLocationName(String name, int max) {
        // Name and max are ignored: each query gets a copy of all of byName, in the order it was
        // filled.
        return new ArrayList<>(byName);
    }
}
