/*
 * Exercises the map place-picker screen under Robolectric, with geocoding answered from
 * GeocoderShadow's in-memory tables, which each test fills itself. Each test launches the screen
 * with an intent holding an optional starting point and a night-mode flag. It then picks places by
 * map tap, by search tips or from the device location, and reads the chosen point from
 * selectedLatLng and the place name from the search box. The tests also cover the confirm and
 * cancel results, the location permission request, waiting for GPS to be switched on, and the
 * pinned font scale.
 */
package cs.boantong.common;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.widget.AutoCompleteTextView;
import android.widget.SimpleAdapter;

import androidx.appcompat.widget.Toolbar;
import com.aithinker.iot.aihome.R;

import com.amap.api.maps2d.model.LatLng;

import cs.boantong.common.util.AxyUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import testing.GeocoderShadow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.GeocoderShadow.address;
import static testing.Idle.idleUntil;

/**
 * Swaps in the geocoder shadow, so reverse and name lookups read the byPoint and byName tables
 * instead of a live service.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GeocoderShadow.class)
public class AMapActivityTest {
    private Application app;
    private LocationManager lm;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        lm = app.getSystemService(LocationManager.class);
        // The tables are static, so they are emptied before and after each test to keep one test's
        // places out of the next.
        GeocoderShadow.byPoint.clear();
        GeocoderShadow.byName.clear();
    }

    @After
    public void tearDown() {
        GeocoderShadow.byPoint.clear();
        GeocoderShadow.byName.clear();
    }

    private AMapActivity launch(Intent intent) {
        ActivityController<AMapActivity> controller = Robolectric.buildActivity(AMapActivity.class, intent);
        // setup runs the screen through create, start and resume before it is returned.
        return controller.setup().get();
    }

    private Intent pick(double lat, double lng, boolean nightMode) {
        Intent intent = new Intent(app, AMapActivity.class);
        // A latitude of 0 leaves out both coordinates, so pick(0, 0, false) carries only the
        // night-mode flag and the screen must fall back to the device location.
        if (lat != 0) {
            intent.putExtra("lat", lat).putExtra("lng", lng);
        }
        return intent.putExtra("nightMode", nightMode);
    }

    private void grantLocation() {
        // Granting both location permissions up front keeps the screen from asking; without them
        // it requests them with code 111, as withoutPermissionAsksWithCode111 checks.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    private static String text(AMapActivity activity) {
        return activity.searchInput.getText().toString();
    }

    /** The marker stands at the selected point; showMarker draws it from there. */
    private static void assertMarkerAt(AMapActivity activity, double lat, double lng) {
        // Both coordinates are compared within 1e-6 degrees, close enough to tell apart every
        // point used here.
        assertEquals(lat, activity.selectedLatLng.latitude, 1e-6);
        assertEquals(lng, activity.selectedLatLng.longitude, 1e-6);
    }

    @Test
    public void appStartsWithItsUtilities() {
        assertTrue(app instanceof IotApplication);
        assertSame(app, AxyUtils.getApplication());
    }

    @Test
    public void picksAPlaceByMapTapAndTipsAndReturnsIt() throws Exception {
        grantLocation();
        GeocoderShadow.know(address(31.2304, 121.4737, "People's Square", "Shanghai"));
        GeocoderShadow.know(address(31.2400, 121.4900, "The Bund", "Shanghai"));
        AMapActivity activity = launch(pick(31.2304, 121.4737, false));
        // The name for the starting point arrives through an asynchronous reverse lookup, so the
        // test idles until the search box shows it.
        idleUntil(() -> text(activity).equals("People's Square"));
        assertEquals("People's Square", text(activity));
        assertMarkerAt(activity, 31.2304, 121.4737);

        // A direct onMapClick call moves the selection to the tapped point and starts another
        // reverse lookup for its name.
        activity.onMapClick(new LatLng(31.2400, 121.4900));
        idleUntil(() -> text(activity).equals("The Bund"));
        assertEquals("The Bund", text(activity));
        assertMarkerAt(activity, 31.2400, 121.4900);

        // The two name matches make the search offer two tips, and the byPoint entry at the second
        // tip's point supplies its details once it is chosen.
        GeocoderShadow.byName.add(address(31.2200, 121.4700, "Fuxing Park", "Shanghai"));
        GeocoderShadow.byName.add(address(31.2350, 121.4750, "Renmin Park", "Shanghai"));
        GeocoderShadow.know(address(31.2350, 121.4750, "231 Nanjing Rd", "Shanghai"));
        activity.searchInput.setText("park");
        AutoCompleteTextView input = activity.searchInput;
        idleUntil(() -> input.getAdapter() != null && input.getAdapter().getCount() == 2);
        assertEquals(2, input.getAdapter().getCount());
        ((SimpleAdapter) input.getAdapter()).getFilter().filter("renmin");
        idleUntil(() -> input.getAdapter().getCount() == 1);
        activity.onTipClicked(null, null, 0, 0);
        assertMarkerAt(activity, 31.2350, 121.4750);
        // selectedPlace is filled by a reverse lookup of the chosen tip's point, so its aoiName
        // comes from the byPoint entry rather than from the tip's own name.
        idleUntil(() -> "231 Nanjing Rd".equals(activity.selectedPlace.get("aoiName")));

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The confirm menu item sets RESULT_OK with a data extra that holds the selection as a
        // JSON string with lat, lng and aoiName.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.confirm, 0));
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        JSONObject data = new JSONObject(shadow.getResultIntent().getStringExtra("data"));
        assertEquals(31.2350, data.getDouble("lat"), 1e-6);
        assertEquals(121.4750, data.getDouble("lng"), 1e-6);
        assertEquals("231 Nanjing Rd", data.getString("aoiName"));
    }

    @Test
    public void navigationButtonCancels() {
        grantLocation();
        AMapActivity activity = launch(pick(31.2304, 121.4737, false));
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The toolbar's first child is taken as its navigation button; clicking it must cancel and
        // finish the screen.
        toolbar.getChildAt(0).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    private static Location fix(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    @Test
    public void withoutAPointUsesLastKnownPlaceThenOneFreshFix() throws Exception {
        grantLocation();
        GeocoderShadow.know(address(30.0, 120.0, "Last Place", "Hangzhou"));
        GeocoderShadow.know(address(30.5, 120.5, "Fresh Place", "Hangzhou"));
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(30.0, 120.0));
        AMapActivity activity = launch(pick(0, 0, false));
        // The last known GPS fix is read without any idling, so its name already shows when setup
        // returns.
        assertEquals("Last Place", text(activity));

        // A single fresh fix then replaces the last known place and moves the selection.
        shadowOf(lm).simulateLocation(fix(30.5, 120.5));
        idleUntil(() -> text(activity).equals("Fresh Place"));
        assertEquals("Fresh Place", text(activity));
        assertMarkerAt(activity, 30.5, 120.5);
    }

    @Test
    public void withGpsOffWaitsForTheProviderChange() throws Exception {
        grantLocation();
        GeocoderShadow.know(address(30.5, 120.5, "Fresh Place", "Hangzhou"));
        // The controller is built without setup, so the screen's LocationManager can be configured
        // before onCreate runs.
        ActivityController<AMapActivity> controller = Robolectric.buildActivity(AMapActivity.class, pick(0, 0, false));
        // The screen's own context (font scale pinned) has its own LocationManager here.
        LocationManager screenLm = controller.get().getSystemService(LocationManager.class);
        shadowOf(screenLm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        AMapActivity activity = controller.setup().get();
        // With GPS off, the screen holds a providerReceiver while it waits.
        assertNotNull(activity.providerReceiver);

        shadowOf(screenLm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The providers-changed broadcast is delivered once the main looper idles; it makes the
        // screen drop its receiver and go on to take the next fix.
        app.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(activity.providerReceiver);
        shadowOf(lm).simulateLocation(fix(30.5, 120.5));
        idleUntil(() -> text(activity).equals("Fresh Place"));
        assertEquals("Fresh Place", text(activity));
    }

    @Test
    public void withoutPermissionAsksWithCode111() {
        AMapActivity activity = launch(pick(31.2304, 121.4737, false));
        assertEquals(111, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    @Config(fontScale = 1.3f)
    public void nightModeAndFixedFontScale() {
        grantLocation();
        // The whole app runs at font scale 1.3, yet the screen's own configuration must report 1
        // and, with nightMode true, the night UI mode.
        assertEquals(1.3f, app.getResources().getConfiguration().fontScale, 0.001f);
        AMapActivity activity = launch(pick(31.2304, 121.4737, true));
        Configuration config = activity.getResources().getConfiguration();
        assertEquals(Configuration.UI_MODE_NIGHT_YES, config.uiMode & Configuration.UI_MODE_NIGHT_MASK);
        assertEquals(1f, config.fontScale, 0.001f);
    }
}
