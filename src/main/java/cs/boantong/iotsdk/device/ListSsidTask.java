/*
 * Scans for nearby devices whose Wi-Fi SSID or Bluetooth LE name starts with a key prefix, and
 * streams the merged list back to a Cordova callback. run first checks location permission and,
 * when shouldTurnOn allows it, makes sure Bluetooth is on. It then starts a three-thread scheduler
 * that runs listWifi and listBle once and doCallback every period. doCallback passes the latest
 * Wi-Fi results and the BLE results gathered so far to putDevice, which reports only once both
 * lists are present and then clears them for the next round. One task lives in
 * DeviceTask.instance; getInstance and stop close the previous one, and close clears
 * callbackContext so later rounds send nothing.
 */
package cs.boantong.iotsdk.device;

import helper.WifiHelper;
import helper.CallbackResult;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * listing ssids by scaning
 */
public class ListSsidTask extends DeviceTask {

    /**
     * Milliseconds between doCallback rounds; when keepCallback is on, the first round runs at
     * initialDelay plus 100 ms.
     */
    private final int period = 3000;
    private final int initialDelay = 3000;
    private ScheduledExecutorService ses;
    /**
     * Broadcast action that statusChange waits for; listWifi sets it together with
     * expectingTaskStatus.
     */
    String curAction = null;
    int expectingTaskStatus = -1;
    /**
     * Lock shared by startWaitResponse and the methods that wake it; hasResponse is read and
     * written only while holding it.
     */
    Object monitor = new Object();
    boolean hasResponse = false;
    /**
     * Starts as a duration, but in keepCallback mode run replaces it with an absolute
     * elapsedRealtime deadline that doCallback compares against.
     */
    private long timeout = 30000;
    /**
     * Whether the Cordova callback stays open; once it is false, the next complete round is the
     * last one and shuts down ses.
     */
    private boolean keepCallback = true;
    BluetoothAdapter mBluetoothAdapter = null;
    private ScanCallback scanCallback;
    private Runnable delayedStop;
    private Handler handler;
    /**
     * bleResults and wifiResults hold one round's input to putDevice; both must be non-null before
     * a result is sent, and both are reset afterwards.
     */
    private List<ScanResult> bleResults = null;
    /**
     * Matching scan results appended by the scan callback; it is copy-on-write because scheduler
     * threads read it while the scan thread appends.
     */
    private List<ScanResult> bleArr;
    private List<android.net.wifi.ScanResult> wifiResults = null;
    /**
     * SSID of the currently connected network, filled by listWifi and copied into every reported
     * entry.
     */
    String cssid = "";
    /**
     * BLE devices reported in the last round, also saved under StorageKey_bleDevice.
     */
    List<BluetoothDevice> devices = new ArrayList<>();

    private ListSsidTask(CordovaInterface cordova, JSONObject paras, CallbackContext callbackContext) {
        this.cordova = cordova;
        context = cordova.getActivity();
        //paras
        this.para = paras;
        //callback
        this.callbackContext = callbackContext;
        //wifi
        wifiHelper = WifiHelper.getInstance(context);
    }

    /**
     * get device as singleton
     */
    public static DeviceTask getInstance(CordovaInterface cordova, JSONObject paras, CallbackContext callbackContext) {
        // The class lock also guards callbackContext in putDevice and close, so replacing the task
        // cannot interleave with a send in progress.
        synchronized (ListSsidTask.class) {
            if (instance != null) {
                instance.close();
                instance.taskQuit();
                instance = null;
            }
            instance = new ListSsidTask(cordova, paras, callbackContext);
            return instance;
        }
    }

    /**
     * On Android 9 and later the GPS provider must also be enabled; earlier versions need only the
     * fine location permission. run stops without sending anything when this is false.
     */
    private boolean hasLocationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            LocationManager locationManager = context.getSystemService(LocationManager.class);
            return cordova.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } else {
            return cordova.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION);
        }
    }

    private void openLocation() {
        LocationManager lm = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);

        // If either provider is on, the task is resubmitted to the Cordova thread pool; otherwise
        // the user is sent to location settings under LOCATION_REQUEST_CODE.
        if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            this.setFuture(this.cordova.getThreadPool().submit(this));
        } else {
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            cordova.startActivityForResult(this, intent, LOCATION_REQUEST_CODE);
        }
    }

    private void openWiFi() {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        int state = wifiManager.getWifiState();

        // Does nothing when Wi-Fi is already enabled or enabling; above Android 9 the user is sent
        // to Wi-Fi settings, while earlier versions switch it on directly.
        if (state != WifiManager.WIFI_STATE_ENABLING && state != WifiManager.WIFI_STATE_ENABLED) {
            //启动wifi
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                cordova.startActivityForResult(this, intent, WiFi_REQUEST_CODE);
            } else {
                wifiManager.setWifiEnabled(true);
            }
        }
    }

    /**
     * Set before run is re-entered, so that run goes on to scanning instead of calling
     * openBluetooth again.
     */
    private boolean isCalledOpenBluetooth = false;

    private void openBluetooth() {
        isCalledOpenBluetooth = true;
        //如果 Android 设备不支持 ble 功能
        BluetoothManager mBluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = mBluetoothManager.getAdapter();

        // Without an adapter, run still proceeds; listBle then reports an empty BLE list.
        if (mBluetoothAdapter == null) {
            Log.i("ble", "当前设备不支持蓝牙！");
            run();
        } else {
            int state = mBluetoothAdapter.getState();
            if (BluetoothAdapter.STATE_ON == state || BluetoothAdapter.STATE_TURNING_ON == state) {
                run();
            } else {
                //如果 BLE 是打开的，执行相应的操作；否则打开蓝牙。
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // Whatever the result code, the task is resubmitted to the thread pool and run
                // continues because the flag is already set; if the user declined, listBle reports
                // an empty BLE list.
                cordova.startActivityForResult(new CordovaPlugin() {
                    @Override
                    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
                        Log.e("startActivityForResult", "onActivityResult:" + Thread.currentThread());
                        ListSsidTask.this.setFuture(ListSsidTask.this.cordova.getThreadPool().submit(ListSsidTask.this));
                    }
                }, enableBtIntent, BLE_REQUEST_CODE);
            }
        }
    }

    /**
     * Fills bleResults only when no list is already pending from onBatchScanResults or
     * onScanFailed; it passes every match found so far, or an empty list if listBle has not yet
     * created bleArr.
     */
    private void leCallback() {
        if (bleResults == null) {
            if (bleArr == null) {
                putDevice(null, new ArrayList<>(0));
            } else {
                putDevice(null, bleArr);
            }
        }
    }

    private void wifiCallback() {
        List<android.net.wifi.ScanResult> ret = wifiHelper.getScanResults();
        // Null scan results count as an empty list, so the round can still complete.
        if (ret != null) {
            Log.i("list ssid", "-----list size=" + ret.size());
            putDevice(ret, null);
        } else {
            putDevice(new ArrayList<>(0), null);
        }
    }

    private void doCallback() {
        // The deadline is checked before the round is sent, so the round that crosses it goes out
        // with keepCallback false and ends the task. For example, with keepCallback on, ticks run
        // 3100, 6100, … ms after run; the tick at 30100 ms is the tenth and the last.
        if (SystemClock.elapsedRealtime() >= timeout) {
            keepCallback = false;
        }
        wifiCallback();
        leCallback();
    }

    /**
     * Scan length in ms; run lowers it to 5000 in one-shot mode before listBle is executed.
     */
    private int bleDelayStopScan = 30000;

    public void listBle() {
        // Clears the stored BLE list; both early returns report an empty BLE list so the Wi-Fi
        // side is not held up.
        removeStorage(StorageKey_bleDevice);
        if (mBluetoothAdapter == null) {
            Log.i("ble", "当前设备不支持蓝牙！");
            putDevice(null, new ArrayList<>(0));
            return;
        } else if (!mBluetoothAdapter.isEnabled()) {
            putDevice(null, new ArrayList<>(0));
            return;
        }
        // A fresh list per scan, so matches from an earlier scan are not carried over.
        bleArr = new CopyOnWriteArrayList<>();

        scanCallback = new ScanCallback() {
            // 用于去重设备名称
            public HashSet<String> seenNames = new HashSet<>();

            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                Log.e("TAG", "扫到一批: " + results.size());
                // Batch results go to putDevice as they arrive, without the name de-duplication
                // below; putDevice still filters them by key.
                putDevice(null, results);
            }

            @Override
            public void onScanFailed(int errorCode) {
                Log.i("ble", "scan fail:" + errorCode);
                // A failed scan reports an empty BLE list so the round can still finish with Wi-Fi
                // results.
                putDevice(null, new ArrayList<>(0));
            }

            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                Log.e("TAG", "onScanResult: " + result.getDevice().getName());
                BluetoothDevice device = result.getDevice();

                // 去重：相同设备名不添加
                if (device != null && device.getName() != null) {
                    // Only the first result for each name is kept; seenNames.add returns false for
                    // a repeat, so a later device with the same name is dropped.
                    if (device.getName().startsWith(key)
                            && seenNames.add(device.getName())) {
                        bleArr.add(result);
                    }
                }
            }
        };

        Log.i("ble", "start scanLe");

        BluetoothLeScanner bluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
        bluetoothLeScanner.startScan(scanCallback);

        // 设置定时器停止扫描
        handler = new Handler(Looper.getMainLooper());
        // The scan is stopped only if the adapter is still enabled; close removes this runnable
        // before it fires.
        delayedStop = () -> {
            Log.i("ble", "stop scan");
            if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
                bluetoothLeScanner.stopScan(scanCallback);
            }
        };
        handler.postDelayed(delayedStop, bleDelayStopScan);
    }

    private String key;

    /**
     * Merges the two lists into one entry per name, sends it, and, on the final round, ends the
     * task.
     */
    private void putDevice(List<android.net.wifi.ScanResult> wifiList, List<ScanResult> bleList) {
        synchronized (ListSsidTask.class){
            // After close, callbackContext is null, so late calls from scan callbacks or scheduler
            // threads return here.
            if(callbackContext==null){
                return;
            }
        }
        if (wifiList != null) {
            wifiResults = wifiList;
        }

        if (bleList != null) {
            // Copied so that later appends to bleArr do not change the round being built.
            bleResults = new ArrayList<>(bleList);
        }

        Log.e("TAG", "putDevice: 1 wifiList = " + (wifiList != null) + " bleList = " + (bleList != null));

        if (bleResults != null && wifiResults != null) {
            Log.e("TAG", "putDevice: 2");
            Map<String, Map<String, Object>> data = new HashMap<>(10);
            for (android.net.wifi.ScanResult scanResult : wifiResults) {
                // With the default key "axy_", an SSID "axy_01" becomes devName "dev_axy_01" with
                // an empty bleaddr.
                if (scanResult.SSID.startsWith(key)) {
                    Map m = new HashMap<String, Object>(4);
                    m.put("devName", "dev_" + scanResult.SSID);
                    m.put("ssid", scanResult.SSID);
                    m.put("cssid", cssid);
                    m.put("bleaddr", "");
                    data.put(scanResult.SSID, m);
                    Log.i("ble", "wifi :" + m.toString());
                }
            }
            // bleResults holds the whole scan so far, so each round lists its devices anew.
            devices = new ArrayList<>();
            for (ScanResult scanResult : bleResults) {
                BluetoothDevice device = scanResult.getDevice();
                if (device != null && device.getName() != null) {
                    if (device.getName().startsWith(key)) {
                        String name = device.getName();
                        Map m = new HashMap<String, Object>(4);
                        m.put("devName", name);
                        m.put("ssid", name);
                        m.put("bleaddr", device.getAddress());
                        m.put("cssid", cssid);
                        // A BLE device with the same name as an SSID replaces that Wi-Fi entry, so
                        // the name appears once and its BLE address is filled in.
                        data.remove(name);
                        data.put(name, m);
                        Log.i("ble", "onScanResult :" + m.toString());
                        devices.add(device);
                    }
                }
            }
            //bleList
            setStorage(StorageKey_bleDevice, devices);
            synchronized (ListSsidTask.class) {
                //send back callback
                if(callbackContext!=null) {
                    // Found devices are sent with code 200; an empty map is sent with code 0 and
                    // an empty array. The final argument !keepCallback marks the last message.
                    if (data.size() > 0) {
                        PluginResult result = new PluginResult(PluginResult.Status.OK, CallbackResult.build(200, "SUCCESS", new JSONArray(data.values()), !keepCallback));
                        //保持 callback
                        result.setKeepCallback(keepCallback);
                        callbackContext.sendPluginResult(result);
                    } else {
                        PluginResult result = new PluginResult(PluginResult.Status.OK, CallbackResult.build(0, "未检索到设备", new JSONArray(), !keepCallback));
                        //保持 callback
                        result.setKeepCallback(keepCallback);
                        callbackContext.sendPluginResult(result);
                    }
                }
            }
            // On the final round the scheduler is shut down and the instance cleared, so the next
            // getInstance starts from scratch.
            if (!keepCallback) {
                ses.shutdown();

                //complete
                DeviceTask.instance = null;
            }
            // Reset so the next round waits for both inputs again.
            bleResults = null;
            wifiResults = null;
        }
    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode) {
        // Only request code 1 is handled here; it records whether the activity returned OK and
        // wakes a waiter in startWaitResponse.
        if (requestCode == 1) {
            synchronized (monitor) {
                hasResponse = resultCode == Activity.RESULT_OK;
                monitor.notify();
            }
        }
    }

    public static void stop() {

        synchronized (ListSsidTask.class) {
            // Closes and quits the current task under the same lock getInstance uses.
            if (instance != null) {
                instance.close();
                instance.taskQuit();
                instance = null;
            }
        }

    }

    @Override
    public void statusChange(String action, int networkStatus) {

        Log.i("list ssid", "-----thread=" + this.toString() + ",action=" + action + ",networkStatus=" + networkStatus);

        // Wakes a waiter when the broadcast matches curAction; hasResponse is left unchanged here.
        if (action.equals(curAction)) {
            Log.i("list ssid", "-----thread=" + this.toString() + ",statusChange notify");
            synchronized (monitor) {
                monitor.notify();
            }
        }
    }

    @Override
    public void taskDone() {
        // Clears the shared instance so getInstance does not close this task again.
        instance = null;
    }

    public static String getWIFISSID(Activity context) {
        WifiManager wifiManager;
        WifiInfo wifiInfo;

        int sdkVersion = Build.VERSION.SDK_INT;
        // Only API 27 falls in this range; there the SSID comes from the active network's extra
        // info, and null is returned when not connected. Other versions read the WifiManager
        // connection info. Quotes are stripped, so "\"home\"" becomes "home".
        if (sdkVersion > Build.VERSION_CODES.O && sdkVersion < Build.VERSION_CODES.P) {
            if (sdkVersion == Build.VERSION_CODES.O_MR1) {
                ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext()
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo ni = cm.getActiveNetworkInfo();
                if (ni != null && ni.isConnected()) {
                    //return extra info
                    String ssid = ni.getExtraInfo();
                    if (ssid != null) {
                        return ssid.replace("\"", "");
                    }
                }
            }
            return null;
        }
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiInfo = wifiManager.getConnectionInfo();
        return wifiInfo.getSSID().replace("\"", "");
    }

    JSONObject para;
    volatile CallbackContext callbackContext;
    Activity context;
    /**
     * Request codes passed to startActivityForResult for the location, Wi-Fi and Bluetooth system
     * pages.
     */
    private final int LOCATION_REQUEST_CODE = 1102;
    private final int WiFi_REQUEST_CODE = 1103;
    WifiHelper wifiHelper;
    private final int BLE_REQUEST_CODE = 1101;

    @Override
    public void close() {
        Log.e("list ssid", "stop scan");
        // Everything runs under the class lock so an in-flight putDevice sees the null callback.
        // The periodic rounds are stopped, the pending scan stop is cancelled and the BLE scan is
        // stopped directly.
        synchronized (ListSsidTask.class) {
            keepCallback = false;
            if (callbackContext != null && ses != null) {
                ses.shutdown();
            }
            callbackContext = null;
            if (null != handler && null != delayedStop) {
                handler.removeCallbacks(delayedStop);
                handler = null;
                delayedStop = null;
            }
            if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
                BluetoothLeScanner bluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
                bluetoothLeScanner.stopScan(scanCallback);
            }
        }
    }

    @Override
    public void run() {
        // Without permission the task ends here and no result is sent.
        if (!hasLocationPermission()) {
            return;
        }
        Log.e("TAG", "run: " + para.toString());
        // Defaults to true; when false, Bluetooth is not switched on and listWifi skips its wait
        // setup.
        boolean shouldTurnOn = this.para.optBoolean("shouldTurnOn", true);
        //Ble
        if (!isCalledOpenBluetooth && shouldTurnOn) {
            openBluetooth();
            return;
        }

        BluetoothManager mBluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        // Three threads, so listWifi, listBle and the periodic doCallback can run at the same
        // time.
        ses = Executors.newScheduledThreadPool(3);
        // This local shadows the field; the field changes only in the else branch.
        boolean keepCallback = this.para.optBoolean("keepCallback", true);
        if (keepCallback) {
            timeout = SystemClock.elapsedRealtime() + bleDelayStopScan;
            ses.scheduleAtFixedRate(() -> {
                doCallback();
            }, initialDelay + 100, period, TimeUnit.MILLISECONDS);
        } else {
            // In one-shot mode the BLE scan stops at 5000 ms, and the single round runs at 5100 ms
            // with keepCallback already false, so it is the final round.
            bleDelayStopScan = 5000;
            this.keepCallback = false;
            ses.scheduleAtFixedRate(() -> {
                doCallback();
            }, bleDelayStopScan + 100, period, TimeUnit.MILLISECONDS);
        }
        // The key is set before listWifi and listBle are executed, and therefore before any scan
        // result is matched against it.
        this.key = this.para.optString("ssidKey", "axy_");

        ses.execute(this::listWifi);
        ses.execute(this::listBle);
    }

    /**
     * 检索wifi
     */
    public JSONArray listWifi() {

        Log.i("list ssid", "-----thread=" + this.toString());

        // Records which broadcast and status mean Wi-Fi is ready: before Android 10 the hardware
        // enabled state, from Android 10 the connected status 12 that NetworkReceiver sends.
        boolean shouldTurnOn = this.para.optBoolean("shouldTurnOn", true);
        if (shouldTurnOn) {
            if (!wifiHelper.isWifiEnabled()) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    this.curAction = WifiManager.WIFI_STATE_CHANGED_ACTION;
                    this.expectingTaskStatus = WifiManager.WIFI_STATE_ENABLED;
                } else {
                    this.curAction = WifiManager.NETWORK_STATE_CHANGED_ACTION;
                    this.expectingTaskStatus = 12;
                }
            }
        }

        wifiHelper.openWifi();

        try {
            // A fixed pause after opening Wi-Fi before reading the current SSID; the returned
            // array is always empty, and scan results reach putDevice through wifiCallback
            // instead.
            Thread.sleep(2700);
        } catch (InterruptedException e) {
            Log.e("TAG", "listWifi: ", e);
        }
        Log.i("list ssid", "-----after openWifi");

        cssid = wifiHelper.getCurrentSsid();
        return new JSONArray();
    }

    /**
     * once back from sys page, mark the response and wake the waiting thread
     */
    @Override
    public void backFromSystemPage(int code) {

        Log.i("list ssid", "-----thread=" + this.toString() + ",code=" + code);
        // Sets hasResponse to true whatever the code is, then wakes a waiter.
        synchronized (monitor) {
            Log.i("list ssid", "-----thread=" + this.toString() + ", about to monitor notify");
            hasResponse = true;
            monitor.notify();
        }
    }

    /**
     * Resets hasResponse before waiting, so it returns true only if a notifier sets it after this
     * call; a timeout gives false, and an interrupt is ignored.
     */
    public boolean startWaitResponse(long timeout) {
        boolean result = false;
        synchronized (monitor) {
            hasResponse = false;
            try {
                monitor.wait(timeout);
                Log.i("list ssid", "-----thread=" + ListSsidTask.this.toString() + ", monitor notify");
            } catch (Exception e) {
                //do nothing
            }
            result = hasResponse;
        }
        return result;
    }
}
