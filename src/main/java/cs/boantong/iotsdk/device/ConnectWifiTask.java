/*
 * Connects the device to the Wi-Fi network named by "wifiSsid" and "wifiPwd" in para, running on a
 * worker thread. It reports one numeric rescode to the Cordova callback. run picks a path by API
 * level. Each path waits for Wi-Fi to be on, asks WifiHelper to connect, polls the current SSID,
 * then pauses before reporting. Waits block on monitor and are woken by statusChange, through
 * broadcasts, or by backFromSystemPage, both of which set hasResponse. After either path, run
 * starts a WifiConnChecker thread and frees the shared instance slot.
 */
package cs.boantong.iotsdk.device;

import util.CommonUtils;
import helper.WifiHelper;

import android.app.Activity;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import manager.WifiConnector;

import checker.WifiConnChecker;

import org.apache.cordova.CallbackContext;
import org.json.JSONObject;

public class ConnectWifiTask extends DeviceTask {
    /**
     * Set before each wait; statusChange ignores broadcasts with any other action.
     */
    String curAction = null;
    /**
     * The status statusChange must see for a wait to count as success.
     */
    int expectingTaskStatus = -1;
    /**
     * Guards hasResponse and is what waiting threads block on.
     */
    Object monitor = new Object();
    boolean hasResponse = false;
    int waitingRequestCode = -1;
    Activity context;
    JSONObject para;
    CallbackContext callbackContext;
    WifiHelper wifiHelper;

    private ConnectWifiTask(Activity context, JSONObject para, CallbackContext callbackContext) {
        this.context = context;
        this.para = para;
        this.callbackContext = callbackContext;
        wifiHelper = WifiHelper.getInstance(context);
    }

    /**
     * Keeps one task at a time: a previous instance is cancelled through taskQuit before it is
     * replaced, and the class lock stops two calls from racing.
     */
    public static synchronized DeviceTask getInstance(Activity context, JSONObject para, CallbackContext callbackContext) {
        if (instance != null) {
            instance.taskQuit();
            instance = null;
        }
        instance = new ConnectWifiTask(context, para, callbackContext);
        return instance;
    }

    @Override
    public void backFromSystemPage(int requestCode) {
        synchronized (monitor) {
            // Wakes any pending wait as a success, whatever the requestCode.
            hasResponse = true;
            monitor.notify();
        }
    }

    public void doCallback(int errorCode) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("rescode", errorCode);
        } catch (Exception exception) {
        }
        // Every outcome goes to the same callback, with only rescode telling them apart.
        CommonUtils.sendResult(callbackContext, false, jsonObject.toString());
    }

    public void doTask() {
        // check current wifi is on
        while (true) {
            // The state is checked again after each successful wait, so the loop ends only once
            // Wi-Fi really reports enabled.
            if (!wifiHelper.isWifiEnabled()) {
                curAction = WifiManager.WIFI_STATE_CHANGED_ACTION;
                expectingTaskStatus = WifiManager.WIFI_STATE_ENABLED;
                // statusChange sets hasResponse from the status, so only Wi-Fi coming on ends
                // this wait successfully.
                if (!startWaitResponse(10000)) {
                    doCallback(20);
                    return;
                }
            } else {
                break;
            }
        }
        try {
            // A missing key throws JSONException, which is caught below and reported as 10.
            String wifiSsid = para.getString("wifiSsid");
            String wifiPwd = para.getString("wifiPwd");
            // 21 means the connect request itself failed.
            if (!wifiHelper.connectWifi(wifiSsid, wifiPwd)) {
                doCallback(21);
                return;
            }
            //等待连接成功
            int waitWifiConn = 0;
            // Polls once a second for up to 60 tries; only when every try missed does the
            // post-increment leave the counter past 60.
            while (waitWifiConn++ < 60 && !wifiSsid.equals(wifiHelper.getCurrentSsid())) {
                Thread.sleep(1000);
            }
            if (waitWifiConn > 60) {
                doCallback(22);
                return;
            }

            // Pauses 10 s after the SSID matches before reporting success.
            Thread.sleep(10000);
        } catch (Exception exception) {
            // Also reached when a cancel interrupts one of the sleeps above.
            doCallback(10);
            return;
        }
        // This path reports success as 123 and then sets WifiConnector's status to 1; doTask10
        // reports 0 and does not update it.
        doCallback(123);
        WifiConnector.getInstance().updateStatus(1);
    }

    public void doTask10() {
        // run calls this only from API 29, so the guard only matters for other callers.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return;
        }
        Log.i("ConfigWifiTask", "-----thread=" + this.toString());
        // Blocks this thread until location permission is granted, with no time limit; a cancel
        // ends the task with 10.
        while (!CommonUtils.hasLocationPermission(context)) {
            // Polled every 200 ms.
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
                doCallback(10);
                return;
            }
        }
        Log.i("ConfigWifiTask", "-----after requestLocationPermission");
        // A wait that ends, by timeout or cancel, with Wi-Fi still off ends the task with 20, as
        // below API 29.
        while (true) {
            if (!wifiHelper.isWifiEnabled()) {
                curAction = WifiManager.NETWORK_STATE_CHANGED_ACTION;
                // Waits for network-state broadcasts whose status statusCode matches 12.
                expectingTaskStatus = 12;
                // A failed wait re-checks the state, so Wi-Fi that came on without a matching
                // broadcast still lets the task go on.
                if (!startWaitResponse(15000) && !wifiHelper.isWifiEnabled()) {
                    doCallback(20);
                    return;
                }
            } else {
                break;
            }
        }
        Log.i("ConfigWifiTask", "-----after openWifi");
        try {
            String wifiSsid = para.getString("wifiSsid");
            String wifiPwd = para.getString("wifiPwd");
            if (!wifiHelper.connectWifi(wifiSsid, wifiPwd)) {
                doCallback(21);
                return;
            }

            //等待连接成功
            int waitWifiConn = 0;
            // As in doTask, a match on the 5th poll leaves the counter at 5; sixty misses leave it
            // at 61, which the check below reports as 22.
            while (waitWifiConn++ < 60 && !wifiSsid.equals(wifiHelper.getCurrentSsid())) {
                Thread.sleep(1000);
            }
            if (waitWifiConn > 60) {
                doCallback(22);
                return;
            }
            // Shorter than the 10 s pause in doTask.
            Thread.sleep(3000);
        } catch (Exception exception) {
            doCallback(10);
            return;
        }
        doCallback(0);
    }

    @Override
    public void run() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            doTask10();
        } else {
            doTask();
        }
        // The checker thread starts whatever the outcome, success or failure.
        Thread wifiConnChecker = new Thread(new WifiConnChecker(context));
        wifiConnChecker.start();
        // Frees the shared slot only if it still holds this task.
        taskDone();
    }

    /**
     * Returns true if backFromSystemPage, or a statusChange with the expected status, woke the
     * wait; a timeout returns false.
     */
    public boolean startWaitResponse(long ms) {
        boolean result = false;
        synchronized (monitor) {
            // Reset before waiting, so a response left over from an earlier wait does not count.
            hasResponse = false;
            try {
                // wait releases the monitor, letting statusChange and backFromSystemPage enter and
                // notify; an interrupt is swallowed and reads hasResponse as it stands.
                monitor.wait(ms);
            } catch (Exception e) {
            }
            result = hasResponse;
        }
        return result;
    }

    @Override
    public void statusChange(String action, int statusCode) {
        if (action.equals(curAction)) {
            synchronized (monitor) {
                // A matching action with another status still wakes the wait, but as false, so
                // doTask ends with 20 at once.
                hasResponse = statusCode == expectingTaskStatus;
                monitor.notify();
            }
        }
    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode) {
    }
}
