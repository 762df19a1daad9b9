/*
 * Maps each Cordova action to a device task and runs it on Cordova's thread pool, but only once
 * fine location permission is held; without it the task waits in pendingTask until the permission
 * answer arrives. A broadcast receiver for Wi-Fi state changes is registered at plugin start and
 * unregistered at destroy. Results coming back from system pages go to the task that
 * DeviceTask.getInstance() returns.
 */
package cs.boantong.iotsdk.device;

import android.Manifest;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The Cordova plug-in that starts the device tasks: listSsid, stopListSsid, connectWifi and
 * configDeviceAp, each with its JSON object in args[0].
 */
public class IotDevicePlugin extends CordovaPlugin {

    static final int LOCATION_PERMISSION_CODE = 1100;
    /**
     * Registered in pluginInitialize and unregistered in onDestroy, both on cordova.getActivity().
     */
    private final NetworkReceiver networkReceiver = new NetworkReceiver();
    /**
     * Holds at most one task; a second action arriving before the permission answer replaces the
     * first.
     */
    private DeviceTask pendingTask;

    @Override
    protected void pluginInitialize() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        cordova.getActivity().registerReceiver(networkReceiver, filter);
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        // A missing or non-object first argument becomes an empty object, so the tasks never get a
        // null para.
        JSONObject para = args.optJSONObject(0);
        if (para == null) {
            para = new JSONObject();
        }
        DeviceTask task;
        switch (action) {
            case "listSsid":
                task = ListSsidTask.getInstance(cordova, para, callbackContext);
                break;
            case "stopListSsid":
                // Stopping needs no permission and answers at once.
                ListSsidTask.stop();
                callbackContext.success();
                return true;
            case "connectWifi":
                task = ConnectWifiTask.getInstance(cordova.getActivity(), para, callbackContext);
                break;
            case "configDeviceAp":
                task = ConfigDeviceApTask.getInstance(cordova.getActivity(), para, callbackContext);
                break;
            default:
                // Returning false tells Cordova the action is unknown.
                return false;
        }
        if (cordova.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            // The Future of the submitted task is handed back to the task itself.
            task.setFuture(cordova.getThreadPool().submit(task));
        } else {
            pendingTask = task;
            cordova.requestPermissions(this, LOCATION_PERMISSION_CODE, new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION});
        }
        return true;
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        DeviceTask task = pendingTask;
        // Cleared before the check, so one permission answer submits the held task at most once.
        pendingTask = null;
        if (task != null && requestCode == LOCATION_PERMISSION_CODE) {
            task.setFuture(cordova.getThreadPool().submit(task));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        DeviceTask task = DeviceTask.getInstance();
        if (task != null) {
            task.backFromSystemPage(requestCode);
        }
    }

    @Override
    public void onDestroy() {
        cordova.getActivity().unregisterReceiver(networkReceiver);
    }
}
