/*
 * Screen for picking a location on an AMap map by tapping it, choosing a search tip or taking the
 * device's own fix. The picked point lives in selectedLatLng and drives the single marker. The
 * address details live in selectedPlace, which LocationHelper's reverse lookup and location
 * results fill in and which the search box shows through its "aoiName" key. The toolbar menu
 * returns selectedPlace as a JSON string in the "data" extra with RESULT_OK, and the navigation
 * button cancels. The launching intent's "lat" and "lng" extras choose between showing a given
 * point and locating the device, and "nightMode" sets the theme.
 */
package cs.boantong.common;

import location.LocationHelper;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;

import com.aithinker.iot.aihome.R;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.core.ServiceSettings;
import com.amap.api.services.help.Inputtips;
import com.amap.api.services.help.InputtipsQuery;
import com.amap.api.services.help.Tip;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;

import cs.boantong.common.util.AxyUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import androidx.annotation.NonNull;

import org.json.JSONObject;

public class AMapActivity extends AppCompatActivity implements AMap.OnMapClickListener, Inputtips.InputtipsListener, TextWatcher, PoiSearch.OnPoiSearchListener
{
    public static final String TAG = "AMapActivity";

    /**
     * Needs each lifecycle call forwarded to it, as the onCreate, onResume, onPause,
     * onSaveInstanceState and onDestroy overrides do.
     */
    public MapView mapView;
    public AMap map;
    public AutoCompleteTextView searchInput = null;

    public LatLng selectedLatLng;
    /**
     * Created in onCreate; the keys read here are "lat", "lng", "aoiName" and "city".
     */
    public Map<String, Object> selectedPlace = null;

    /** 定位帮助类 */
    public LocationHelper locationHelper = null;

    public Intent intent = null;
    /**
     * Non-null only while waiting for GPS to be switched on.
     */
    public BroadcastReceiver providerReceiver = null;

    /**
     * Because getDoubleExtra defaults to 0.0, a lat/lng pair of exactly 0,0 counts as no
     * coordinate. Example: lat 22.5 and lng 113.9 show that point and request its address, while
     * missing extras fall back to the last known location and a new fix.
     */
    public final void loadInitialLocation()
    {
        double currentLat = intent.getDoubleExtra("lat", 0.0);
        double currentLng = intent.getDoubleExtra("lng", 0.0);
        if (0.0 == currentLat && 0.0 == currentLng)
        {
            Map<String, Object> place = locationHelper.getLastLocation();
            if (place != null)
            {
                // The casts expect LocationHelper to store the coordinates as Double.
                currentLat = place.containsKey("lat") ? (double) place.get("lat") : 0.0;
                currentLng = place.containsKey("lng") ? (double) place.get("lng") : 0.0;
                if (0.0 != currentLat || 0.0 != currentLng)
                {
                    selectedPlace.clear();
                    selectedPlace.putAll(place);
                    searchInput.setText((String) selectedPlace.get("aoiName"));
                    selectedLatLng = new LatLng(currentLat, currentLng);
                    showMarker(true);
                }
            }
            // Either permission is enough here, because this method also runs after the permission
            // dialog whatever the user answered.
            if ((checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) || (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED))
                startLocation();
            // Returns before requestAddress, because the address comes from the location results
            // instead.
            return;
        }
        selectedLatLng = new LatLng(currentLat, currentLng);
        showMarker(true);
        requestAddress();
    }

    /**
     * Clearing first keeps at most one marker. When animate is true the camera jumps to the point
     * at zoom 18; map taps pass false so the view stays where the user tapped.
     */
    public final void showMarker(boolean animate)
    {
        map.clear();
        if (selectedLatLng == null)
            return;
        MarkerOptions options = new MarkerOptions().icon(BitmapDescriptorFactory.defaultMarker()).position(selectedLatLng).draggable(false);
        map.addMarker(options);
        if (animate)
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(selectedLatLng, 18f));
    }

    public final void cancelAndFinish(View view)
    {
        setResult(Activity.RESULT_CANCELED, null);
        finish();
    }

    /**
     * Only selectedPlace is returned, so with nothing picked the data is "{}"; selectedLatLng is
     * not written into it here.
     */
    public final boolean confirmAndFinish(MenuItem item)
    {
        Intent intent = new Intent();
        intent.putExtra("data", new JSONObject(selectedPlace).toString());
        setResult(Activity.RESULT_OK, intent);
        finish();
        return true;
    }

    /**
     * Returning true consumes the IME action, so the action only closes the keyboard.
     */
    public final boolean onSearchAction(TextView view, int actionId, KeyEvent event)
    {
        hideKeyboard();
        return true;
    }

    private void hideKeyboard()
    {
        getSystemService(InputMethodManager.class).hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
        searchInput.clearFocus();
    }

    /**
     * Replaces the whole place with the reverse-lookup result; errorCode is not read, and a null
     * place keeps the old one.
     */
    public final void onPlaceSelected(Map place, int errorCode)
    {
        if (place == null)
            return;
        selectedPlace.clear();
        selectedPlace.putAll(place);
        // Setting the text fires onTextChanged, so each address result also sends a new tips
        // query.
        searchInput.setText((String) place.get("aoiName"));
    }

    public final void requestAddress()
    {
        locationHelper.searchAddress(this, selectedLatLng, this::onPlaceSelected);
    }

    /**
     * Merges into selectedPlace without clearing it, unlike onPlaceSelected, so keys from earlier
     * lookups stay unless overwritten. The marker only moves for a non-zero coordinate.
     */
    public final void onLocationResult(Map place, int errorCode)
    {
        if (place == null)
            return;
        selectedPlace.putAll(place);
        double currentLat = place.containsKey("lat") ? (double) place.get("lat") : 0.0;
        double currentLng = place.containsKey("lng") ? (double) place.get("lng") : 0.0;
        if (0.0 == currentLat && 0.0 == currentLng)
            return;
        selectedLatLng = new LatLng(currentLat, currentLng);
        searchInput.setText((String) place.get("aoiName"));
        showMarker(true);
    }

    /**
     * Only the GPS provider is checked. While it is off, a provider-change receiver calls this
     * method again on each change; once GPS is on, the receiver is removed and a one-shot fix is
     * requested. The null check keeps the receiver from being registered twice.
     */
    public final void startLocation()
    {
        if (getSystemService(LocationManager.class).isProviderEnabled(LocationManager.GPS_PROVIDER))
        {
            if (providerReceiver != null)
            {
                unregisterReceiver(providerReceiver);
                providerReceiver = null;
            }
            locationHelper.locateOnce(this::onLocationResult);
        }
        else
        {
            Log.e(TAG, "startOnceLocation: 定位没打开");
            if (providerReceiver != null)
                return;
            providerReceiver = new BroadcastReceiver()
            {
                @Override
                public void onReceive(Context context, Intent intent)
                {
                    startLocation();
                }
            };
            registerReceiver(providerReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
        }
    }

    @Override
    public void attachBaseContext(Context newBase)
    {
        // The base context is passed through AxyUtils.wrapBaseContext before anything reads
        // resources from it.
        super.attachBaseContext(AxyUtils.wrapBaseContext(newBase));
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        intent = getIntent();
        // Set before super.onCreate so the layout is inflated in the requested night mode.
        getDelegate().setLocalNightMode(intent.getBooleanExtra("nightMode", false) ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_a_map);
        AxyUtils.setupActivity(this);

        // Must exist before loadInitialLocation and the text listener use it.
        selectedPlace = new HashMap<>(10);
        locationHelper = new LocationHelper(this);

        mapView = findViewById(R.id.map);
        // Passes the saved state on so the map view can restore itself.
        mapView.onCreate(savedInstanceState);
        map = mapView.getMap();
        map.setOnMapClickListener(this);
        map.getUiSettings().setZoomControlsEnabled(false);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(this::cancelAndFinish);
        toolbar.setOnMenuItemClickListener(this::confirmAndFinish);

        searchInput = findViewById(R.id.input);
        searchInput.addTextChangedListener(this);
        searchInput.setImeActionLabel(getString(R.string.search), EditorInfo.IME_ACTION_NONE);
        searchInput.setOnEditorActionListener(this::onSearchAction);
        searchInput.setOnItemClickListener(this::onTipClicked);

        // Both privacy calls come before any search below or any request started by typing.
        ServiceSettings.updatePrivacyShow(this, true, true);
        ServiceSettings.updatePrivacyAgree(this, true);

        // Both permissions are needed to locate right away; otherwise request code 111 sends the
        // answer to onRequestPermissionsResult.
        if ((checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) && (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED))
            loadInitialLocation();
        else
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 111);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        mapView.onDestroy();
        if (locationHelper != null)
            locationHelper.destroy();
        // Still registered only if GPS was never switched on while the screen was open.
        if (providerReceiver != null)
            unregisterReceiver(providerReceiver);
    }

    @Override
    public void onGetInputtips(List<Tip> tipList, int rCode)
    {
        // Only rCode 1000 is treated as success; any other code logs and leaves the old dropdown
        // in place.
        if (rCode != 1000)
        {
            Log.e(TAG, "onGetInputtips: " + rCode);
            return;
        }
        // Each row below also carries its Tip, so onTipClicked finds the one the user picked even
        // when the dropdown filters the rows.
        List<Map<String, Object>> rows = new ArrayList<>();
        for (int i = 0; i < tipList.size(); i++)
        {
            Map<String, Object> row = new HashMap<>();
            row.put("name", tipList.get(i).getName());
            row.put("tip", tipList.get(i));
            rows.add(row);
        }
        // The dropdown shows only the "name" key; the "tip" value stays in the row for
        // onTipClicked.
        SimpleAdapter adapter = new SimpleAdapter(getApplicationContext(), rows, android.R.layout.simple_list_item_1, new String[]{"name"}, new int[]{android.R.id.text1});
        searchInput.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onMapClick(LatLng latLng)
    {
        // A tap moves the marker without moving the camera, and the address and text arrive later
        // through onPlaceSelected.
        selectedLatLng = latLng;
        showMarker(false);
        requestAddress();
        hideKeyboard();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onPoiItemSearched(PoiItem poiItem, int errorCode)
    {
        // Only code 1000 counts as success; on success the camera jumps to the POI's point.
        if (1000 != errorCode)
        {
            Log.e(TAG, "onPoiItemSearched: " + errorCode);
            return;
        }
        if (poiItem == null)
        {
            Log.e(TAG, "onPoiItemSearched: poiItem == null");
            return;
        }
        LatLonPoint point = poiItem.getLatLonPoint();
        selectedLatLng = new LatLng(point.getLatitude(), point.getLongitude());
        showMarker(true);
    }

    @Override
    public void onPoiSearched(PoiResult result, int rCode)
    {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Runs whatever the user answered: a coordinate passed in is still shown, and locating
        // starts only if a permission was granted.
        if (111 == requestCode)
            loadInitialLocation();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState)
    {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    public void afterTextChanged(Editable s)
    {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
        // Each text change, including setText calls made in code, sends an asynchronous tips query
        // limited to selectedPlace's "city" when it is known and otherwise given an empty city.
        InputtipsQuery query = new InputtipsQuery(s.toString().trim(), selectedPlace.containsKey("city") ? (String) selectedPlace.get("city") : "");
        Inputtips inputTips = new Inputtips(this, query);
        inputTips.setInputtipsListener(this);
        inputTips.requestInputtipsAsyn();
    }

    public void onTipClicked(AdapterView<?> parent, View view, int position, long id)
    {
        hideKeyboard();
        // The Tip is read from the adapter row at the clicked position.
        Tip tip = (Tip) ((Map<?, ?>) searchInput.getAdapter().getItem(position)).get("tip");
        searchInput.setText(tip.getName());
        // A tip without a POI ID only fills the text; the marker and selectedPlace stay unchanged.
        if (TextUtils.isEmpty(tip.getPoiID()))
            return;
        LatLonPoint point = tip.getPoint();
        selectedLatLng = new LatLng(point.getLatitude(), point.getLongitude());
        showMarker(true);
        // Looks up the address of the new point so that selectedPlace matches the marker.
        requestAddress();
        Log.e(TAG, "onItemClick: " + point);
    }
}
