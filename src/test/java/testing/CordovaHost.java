/*
 * Builds a Robolectric AppCompatActivity with the location and Bluetooth permissions already
 * granted, wraps it in a CordovaInterfaceImpl and initializes the given plug-in as IotDevice. Each
 * execute call hands one action a single JSON object and returns a fresh Callback that collects
 * every PluginResult the plug-in sends.
 */
package testing;

import android.Manifest;

import androidx.appcompat.app.AppCompatActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.robolectric.Shadows.shadowOf;

/** Runs a plug-in the way Cordova does, and records what the web side would get. */
public class CordovaHost {
    public final AppCompatActivity activity;
    public final CordovaInterfaceImpl cordova;
    public final CordovaPlugin plugin;

    public CordovaHost(CordovaPlugin plugin) {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT);
        cordova = new CordovaInterfaceImpl(activity);
        this.plugin = plugin;
        // No web view is passed, so plug-in code that reaches its web view sees null.
        plugin.privateInitialize("IotDevice", cordova, null, new CordovaPreferences());
    }

    /** The web side's callback: every result that reaches it. */
    public static class Callback extends CallbackContext {
        /**
         * A thread-safe list, since results can arrive from other threads while the test reads it.
         */
        public final List<PluginResult> results = new CopyOnWriteArrayList<>();

        public Callback() {
            // A fixed id and no web view: the override below keeps every result in the list and
            // sends nothing on.
            super("cb", null);
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            results.add(result);
        }

        public PluginResult last() {
            // Null until the plug-in has sent anything.
            return results.isEmpty() ? null : results.get(results.size() - 1);
        }
    }

    public Callback execute(String action, String json) throws Exception {
        Callback callback = new Callback();
        // The JSON string becomes the only element of the args array, so execute("scan", "{}")
        // passes [{}].
        plugin.execute(action, new JSONArray().put(new JSONObject(json)), callback);
        return callback;
    }
}
