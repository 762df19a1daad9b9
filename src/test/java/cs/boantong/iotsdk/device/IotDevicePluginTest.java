/*
 * Covers the device plugin's listSsid, stopListSsid and connectWifi actions through CordovaHost,
 * plus the way Wi-Fi broadcasts reach the current DeviceTask. Results are read back as JSON from
 * the callback's PluginResult list, with idleUntil waiting because the tasks answer from other
 * threads. listSsid merges Wi-Fi scan results and BLE adverts whose names start with the key, and
 * stores the BLE devices for later configuration. connectWifi is checked for its wait on status
 * changes and for how a new call ends one still waiting. tearDown stops the list task and clears
 * the singleton and the stored devices, so no task carries over.
 */
package cs.boantong.iotsdk.device;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Parcelable;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import testing.BleDevice;
import testing.CordovaHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.Idle.idleUntil;

@RunWith(RobolectricTestRunner.class)
public class IotDevicePluginTest {
    private CordovaHost host;
    private WifiManager wifi;

    @Before
    public void setUp() {
        host = new CordovaHost(new IotDevicePlugin());
        wifi = host.activity.getApplicationContext().getSystemService(WifiManager.class);
        // Wi-Fi starts out on in every test; aNewConnectWifiEndsTheOneStillWaiting turns it off
        // itself.
        wifi.setWifiEnabled(true);
    }

    @After
    public void tearDown() {
        ListSsidTask.stop();
        DeviceTask.instance = null;
        DeviceTask.removeStorage(DeviceTask.StorageKey_bleDevice);
    }

    private static ScanResult wifiResult(String ssid) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        return result;
    }

    private void joined(String ssid) {
        // Makes the shadow report the phone as already joined to ssid.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(wifi).setConnectionInfo(info);
    }

    static JSONObject message(PluginResult result) throws Exception {
        // A result can carry its JSON as a string or as another message type; either way the text
        // is parsed into a JSONObject.
        return new JSONObject(result.getMessageType() == PluginResult.MESSAGE_TYPE_STRING
                ? result.getStrMessage() : result.getMessage());
    }

    @Test
    public void listSsidMergesWifiAndBleDevicesOnce() throws Exception {
        // Of the two Wi-Fi networks, only axy_1 matches the key; axy_2 comes from a BLE advert at
        // -50 dBm.
        shadowOf(wifi).setScanResults(Arrays.asList(wifiResult("axy_1"), wifiResult("HomeNet")));
        BleDevice ble = new BleDevice(host.activity, "AA:BB:CC:DD:EE:02", "axy_2");
        BleDevice.scanner(host.activity).addScanResult(new android.bluetooth.le.ScanResult(ble.device, null, -50, 0));

        CordovaHost.Callback callback = host.execute("listSsid", "{\"ssidKey\":\"axy_\",\"keepCallback\":false}");
        assertTrue(idleUntil(9000, () -> !callback.results.isEmpty()));
        // With keepCallback false, exactly one result is expected, so the extra 300 ms checks that
        // no second result follows.
        Thread.sleep(300);
        assertEquals(1, callback.results.size());
        assertFalse(callback.last().getKeepCallback());
        JSONObject result = message(callback.last());
        assertEquals(200, result.getInt("code"));
        assertTrue(result.getBoolean("done"));
        JSONArray data = result.getJSONArray("data");
        assertEquals(2, data.length());
        for (int i = 0; i < data.length(); i++) {
            JSONObject device = data.getJSONObject(i);
            // The Wi-Fi-only entry has an empty bleaddr, and the BLE entry carries its address.
            String expected = device.getString("ssid").equals("axy_1") ? "" : "AA:BB:CC:DD:EE:02";
            assertEquals(expected, device.getString("bleaddr"));
        }
        // The scanned BLE devices are kept in DeviceTask storage, where configDeviceAp later looks
        // them up by address.
        assertEquals(Arrays.asList(ble.device), DeviceTask.getStorage(DeviceTask.StorageKey_bleDevice));
    }

    @Test
    public void listSsidWithNoMatchGivesCodeZero() throws Exception {
        shadowOf(wifi).setScanResults(Arrays.asList(wifiResult("HomeNet")));
        CordovaHost.Callback callback = host.execute("listSsid", "{\"ssidKey\":\"axy_\",\"keepCallback\":false,\"shouldTurnOn\":false}");
        assertTrue(idleUntil(9000, () -> !callback.results.isEmpty()));
        // No name matches the key, so the single result has code 0.
        assertEquals(0, message(callback.last()).getInt("code"));
    }

    @Test
    public void stopListSsidEndsARunningList() throws Exception {
        CordovaHost.Callback callback = host.execute("listSsid", "{\"keepCallback\":true}");
        assertTrue(idleUntil(() -> DeviceTask.getInstance() != null));
        Thread.sleep(200);
        CordovaHost.Callback stop = host.execute("stopListSsid", "{}");
        assertEquals(PluginResult.Status.OK.ordinal(), stop.last().getStatus());
        assertNull(DeviceTask.getInstance());
        // Waiting 3.5 s shows that a stopped list sends nothing more.
        Thread.sleep(3500);
        assertTrue(callback.results.isEmpty());
    }

    @Test
    public void connectWifiAnswersOnceTheSsidShows() throws Exception {
        joined("HomeNet");
        CordovaHost.Callback callback = host.execute("connectWifi", "{\"wifiSsid\":\"HomeNet\",\"wifiPwd\":\"secret88\"}");
        assertTrue(idleUntil(8000, () -> !callback.results.isEmpty()));
        assertEquals(0, message(callback.last()).getInt("rescode"));
        // Exactly one network callback is registered for the join.
        assertEquals(1, shadowOf(host.activity.getSystemService(android.net.ConnectivityManager.class)).getNetworkCallbacks().size());

        CordovaHost.Callback missing = host.execute("connectWifi", "{\"wifiPwd\":\"secret88\"}");
        assertTrue(idleUntil(() -> !missing.results.isEmpty()));
        // Without wifiSsid, the call answers with rescode 10.
        assertEquals(10, message(missing.last()).getInt("rescode"));
    }

    @Test
    public void connectWifiWakesOnlyForTheStatusItWaitsFor() throws Exception {
        ConnectWifiTask task = (ConnectWifiTask) ConnectWifiTask.getInstance(host.activity, new JSONObject(), new CordovaHost.Callback());
        // Sets up the task as if it were waiting for Wi-Fi to become enabled; another thread then
        // reports disabled and, 300 ms later, enabled.
        task.curAction = WifiManager.WIFI_STATE_CHANGED_ACTION;
        task.expectingTaskStatus = WifiManager.WIFI_STATE_ENABLED;
        new Thread(() -> {
            sleep(300);
            task.statusChange(WifiManager.WIFI_STATE_CHANGED_ACTION, WifiManager.WIFI_STATE_DISABLED);
            sleep(300);
            task.statusChange(WifiManager.WIFI_STATE_CHANGED_ACTION, WifiManager.WIFI_STATE_ENABLED);
        }).start();
        // The first wait must return false and the second true, each bounded by 3 s.
        assertFalse(task.startWaitResponse(3000));
        assertTrue(task.startWaitResponse(3000));
    }

    @Test
    public void aNewConnectWifiEndsTheOneStillWaiting() throws Exception {
        String join = "{\"wifiSsid\":\"HomeNet\",\"wifiPwd\":\"secret88\"}";
        // With Wi-Fi off, the first call stays waiting; denying location then makes the second
        // call wait on the permission, and starting it ends the first with rescode 20.
        wifi.setWifiEnabled(false);
        CordovaHost.Callback waitingForWifi = host.execute("connectWifi", join);
        Thread.sleep(300);
        shadowOf(host.activity.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        CordovaHost.Callback waitingForPermission = host.execute("connectWifi", join);
        assertTrue(idleUntil(() -> !waitingForWifi.results.isEmpty()));
        assertEquals(20, message(waitingForWifi.last()).getInt("rescode"));
        Thread.sleep(300);
        assertNotNull("the ended task leaves the newer one current", DeviceTask.getInstance());

        // A denied permission result, followed by a third call, ends the permission-waiting task
        // with rescode 10.
        host.plugin.onRequestPermissionResult(IotDevicePlugin.LOCATION_PERMISSION_CODE,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        Thread.sleep(300);
        host.execute("connectWifi", join);
        assertTrue(idleUntil(() -> !waitingForPermission.results.isEmpty()));
        assertEquals(10, message(waitingForPermission.last()).getInt("rescode"));
    }

    /** A running task that records the status changes it hears. */
    static class Recorder extends DeviceTask {
        final List<String> heard;

        Recorder(List<String> heard) {
            this.heard = heard;
        }

        @Override
        public void statusChange(String action, int statusCode) {
            heard.add(action + ":" + statusCode);
        }

        @Override
        public void backFromSystemPage(int requestCode) {
        }

        @Override
        public void handleActivityResult(int requestCode, int resultCode) {
        }

        @Override
        public void run() {
        }
    }

    /**
     * Wraps InterruptedException so the helper can run inside a Runnable lambda.
     */
    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void wifiBroadcastsReachTheRunningTask() {
        List<String> heard = new ArrayList<>();
        // Installing the recorder as DeviceTask.instance makes it the task the broadcasts are
        // routed to.
        DeviceTask.instance = new Recorder(heard);
        Context context = host.activity;
        context.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                android.net.ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        context.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, connected));
        context.sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NEW_STATE, (Parcelable) SupplicantState.DISCONNECTED));
        // Broadcasts are delivered on the main looper, so it is idled before the check.
        shadowOf(Looper.getMainLooper()).idle();
        // The three actions must arrive in send order, and the network and supplicant states come
        // through as the codes 12 and 13.
        assertEquals(Arrays.asList(WifiManager.WIFI_STATE_CHANGED_ACTION + ":" + WifiManager.WIFI_STATE_ENABLED,
                WifiManager.NETWORK_STATE_CHANGED_ACTION + ":12",
                WifiManager.SUPPLICANT_STATE_CHANGED_ACTION + ":13"), heard);
    }
}
