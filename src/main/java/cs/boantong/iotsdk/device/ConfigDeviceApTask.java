/*
 * Sends the "message" parameter to a device and hands the device's reply to a Cordova callback. It
 * uses BLE when a bleaddr is given and falls back to UDP over the device's own Wi-Fi access point,
 * named by the "ssid" parameter. run picks the path. The BLE path connects GATT, raises the MTU,
 * sends the message as acknowledged frames and waits for a data frame. The AP path joins the
 * network and repeats UDP sends to the gateway on port 3333. Each blocking step waits on the
 * shared monitor through startWaitResponse; GATT callbacks, UDP replies, status changes and close
 * end those waits. The reply kept in retStr goes out through success in taskDone, and failures go
 * out through callbackContext.error with negative codes.
 */
package cs.boantong.iotsdk.device;

import util.CommonUtils;
import helper.WifiHelper;
import helper.CallbackResult;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import ce.BleUuids;

import ce.TaskManager;

import ge.FrameParser;
import ge.FrameSplitter;

import he.AckFrame;
import he.DataFrame;
import he.Frame;

import java.util.Iterator;
import java.util.List;

import me.UdpClient;
import me.UdpListener;

import org.apache.cordova.CallbackContext;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 配网
 */
public class ConfigDeviceApTask extends DeviceTask implements UdpListener {

    /**
     * Values of bleCurStatus: busy from the start of a characteristic write until
     * onCharacteristicWrite reports it done.
     */
    static final int BleStatus_idle = 0;
    static final int BleStatus_sendingMessage = 1;
    Activity context;

    /**
     * Holds "ssid", "message" and an optional "bleaddr". The ssid serves both as the BLE device
     * name and as the Wi-Fi network to join.
     */
    JSONObject para;
    CallbackContext callbackContext;

    WifiHelper wifiHelper;
    /**
     * Set together with expectingTaskStatus before a wait, so statusChange only reacts to
     * broadcasts of curAction and only reports success for the expected status code.
     */
    String curAction = null;
    int expectingTaskStatus = -1;
    /**
     * Reply text that taskDone passes to success. While it is null, taskDone sends nothing.
     */
    String retStr = null;

    /**
     * The one lock for every wait in this task. Each signaller sets hasResponse and calls notify
     * under it.
     */
    Object monitor = new Object();
    /**
     * Outcome of the current wait. startWaitResponse clears it first, so only a signal that comes
     * during the wait counts.
     */
    boolean hasResponse = false;


    /**
     * The frame type and sequence number that handleBleMessage is waiting for. -1 means none is
     * awaited.
     */
    byte waitingMessageType = -1;
    byte waitingSeqNumber = -1;
    /**
     * Filled in by onServicesDiscovered. The out characteristic carries writes, and the in
     * characteristic carries notifications from the device.
     */
    BluetoothGattService bleGattService;
    BluetoothGattCharacteristic bleGattServiceCharacteristic_out;
    BluetoothGattCharacteristic bleGattServiceCharacteristic_in;
    BluetoothGatt bleGatt;
    int bleCurStatus = BleStatus_idle;

    /**
     * Set once any UDP reply arrives. It stops the resend loops in doTask and send and skips their
     * final 60 s wait.
     */
    private boolean received = false;
    // 网络回调
    private ConnectivityManager.NetworkCallback networkCallback;
    /**
     * Limit compared with reConnectionNum in reConnect. connectBle resets reConnectionNum to zero
     * for each attempt.
     */
    private final int maxConnectionNum = 3;
    private int reConnectionNum;

    /**
     * Private, so instances come only from getInstance.
     */
    private ConfigDeviceApTask(Activity context, JSONObject para, CallbackContext callbackContext) {
        this.context = context;
        this.para = para;
        this.callbackContext = callbackContext;
        wifiHelper = WifiHelper.getInstance(context);
    }

    /**
     * Quits the running task before replacing it, so at most one task built here is current. The
     * lock keeps two callers from creating tasks at once.
     */
    public static synchronized DeviceTask getInstance(Activity ctx, JSONObject para, CallbackContext callbackContext) {
        if (instance != null) {
            instance.taskQuit();
            instance = null;
        }
        instance = new ConfigDeviceApTask(ctx, para, callbackContext);
        return instance;
    }


    /**
     * pageCode is ignored. Any return from a system page ends the pending wait as a success.
     */
    @Override
    public void backFromSystemPage(int pageCode) {
        synchronized (monitor) {
            hasResponse = true;
            monitor.notify();
        }
    }

    /**
     * Nulling bleGatt makes repeated calls harmless. It is reached from connectBle's finally, from
     * close and from GATT callbacks.
     */
    public void bleGattClose() {
        if (bleGatt == null) return;
        bleGatt.disconnect();
        bleGatt.close();
        bleGatt = null;
    }

    @Override
    public void close() {
        super.close();
        Log.e("TAG", "close: " );
        // Cleared before the wait is woken. Code that resumes after close then sends no callback,
        // and reConnect gives up.
        callbackContext = null;
        bleGattClose();
        // On Android Q and later, the process binding and callback from connectWifi are undone
        // only if sendThenUnbind has not already done so. Earlier versions forget the saved
        // network for ssid instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (networkCallback != null) {
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                connectivityManager.bindProcessToNetwork(null);
                connectivityManager.unregisterNetworkCallback(networkCallback);
                networkCallback = null;
            }
        } else {
            wifiHelper.removeNetwork(para.optString("ssid"));
        }
        // Wakes any thread blocked in startWaitResponse so the task can end after close;
        // hasResponse false makes that wait fail, so no step goes on with the closed connection.
        synchronized (monitor) {
            hasResponse = false;
            monitor.notify();
        }
    }

    /**
     * Before Android Q the whole AP exchange runs on this thread, and the task ends here. On Q and
     * later, connectWifi returns at once, and send calls taskDone later from its own thread.
     */
    public void connectAp() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            connectWifi();
        } else {
            doTask();
            wifiHelper.removeNetwork(para.optString("ssid"));
            taskDone();
        }
    }

    /**
     * Blocks through three waits: connection and service discovery (30 s), MTU change (3 s) and
     * the device's data frame (30 s). Any failed step returns false. A false result also covers
     * the case where the device is not in the stored scan list.
     */
    public boolean connectBle() {
        BluetoothManager bm = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter ba = bm.getAdapter();
        if (ba != null) {
            // Discovery is cancelled before connecting because an ongoing scan can slow down or
            // disturb the connection.
            ba.cancelDiscovery();
        }
        Log.d("ble", "-----stop scan");

        try {
            BluetoothDevice btDevice = getDevice();
            if (btDevice == null) {
                //未找到这个蓝牙设备
                Log.d("ble", "-----device is null");
                return false;
            }
            reConnectionNum = 0;
            context.runOnUiThread(new Runnable() {
                @RequiresApi(api = Build.VERSION_CODES.M)
                @Override
                public void run() {
                    // Uses autoConnect false for a direct connection over LE transport. The
                    // callbacks go to mGattCallback, and bleGatt is set when the UI thread runs
                    // this.
                    bleGatt = btDevice.connectGatt(context, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
                }
            });

            // Ended by onServicesDiscovered, which returns true only when the service and both
            // characteristics were found. A failed connection does not notify, so in that case
            // this wait runs for the full 30 s.
            if (!startWaitResponse(30000)) {
                //连接ble超时
                return false;
            }
            // Requests an MTU of 247 so larger frames fit. onMtuChanged turns on notifications and
            // ends the 3 s wait, and only a successful change ends it early.
            bleGatt.requestMtu(247);
            if (!startWaitResponse(3000)) {
                //mtu超时
                return false;
            }
            if (!sendBleMessage()) {
                //发送出错
                return false;
            }

            Log.e("BLE", "sendBleMessage: 发送配网消息成功" );
            // 等待配网结果（数据帧）
            waitingMessageType = Frame.TYPE_DATA;
            // Ended by handleBleMessage when the data frame carries code 0 or 3. Other codes are
            // sent at once and leave this wait to time out.
            if (!startWaitResponse(30000)) {
                Log.e("BLE", "sendBleMessage: 配网超时失败" );
                return false;
            }
        } finally {
            // The connection is closed whatever the outcome. The task is done only when BLE
            // succeeded; otherwise run falls back to connectAp, which keeps the task current.
            bleGattClose();
        }

        // Sends retStr, which handleBleMessage filled in, through success.
        taskDone();
        return true;
    }


    /**
     * Asks the system for the ssid network. The rest of the exchange runs from the callbacks
     * below, so this method returns before the device has answered.
     */
    @RequiresApi(api = Build.VERSION_CODES.Q)
    public void connectWifi() {
        Log.e("TAG", "准备连接AP" );
        if (callbackContext == null) return;

        String ssid = para.optString("ssid");
        // Stored in the field so that close can unregister it if the task ends before
        // sendThenUnbind.
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(@NonNull Network network) {
                Log.d("TAG", "onAvailable: 当前线程：" + Thread.currentThread());
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                // 将进程绑定到该网络
                connectivityManager.bindProcessToNetwork(network);
                // send can block for about 64 s (three 1.5 s sends, then a 60 s wait). It
                // therefore runs on its own thread, and the callback returns at once.
                new Thread(() -> sendThenUnbind(connectivityManager)).start();
            }

            private void sendThenUnbind(ConnectivityManager connectivityManager) {
                Log.d("TAG", "send: 网络绑定");
                send();
                // 网络解绑
                connectivityManager.bindProcessToNetwork(null);
                Log.d("TAG", "send: 网络解绑");
                // 注销回调, unless close has already done so
                if (networkCallback != null)
                    connectivityManager.unregisterNetworkCallback(this);
                networkCallback = null;
            }

            @Override
            public void onUnavailable() {
                // Reports -2 when the system could not provide the network.
                if (callbackContext != null)
                    callbackContext.error(CallbackResult.create(-2, "WIFI连接失败"));
            }
        };
        WifiHelper.requestNetwork(context, ssid, null, networkCallback);
    }


    /**
     * Wraps flag as "rescode" in a JSON object. A failed put is ignored, and the object is sent
     * with false through CommonUtils.sendResult.
     */
    public void doCallback(int flag) {
        JSONObject ret = new JSONObject();
        try {
            ret.put("rescode", flag);
        } catch (Exception e) {

        }
        if (callbackContext != null)
            CommonUtils.sendResult(callbackContext, false, ret.toString());
    }

    /**
     * Runs on Android versions before Q. The steps are: wait for Wi-Fi to be on, join ssid, wait
     * for a 192.168.4.x address, resend the message over UDP, then wait for a reply. Errors are -5
     * (join refused), -3 (join timed out or threw), -6 (no local address) and -4 (no reply).
     */
    public void doTask() {

        if (callbackContext == null) return;

        TaskManager.getInstance().reset();

        Log.i("ConfigDeviceApTask", "doTask-----thread=" + this.toString());

        // Each pass waits up to 15 s for a WIFI_STATE_CHANGED broadcast. The result is ignored,
        // and isWifiEnabled is checked again, so the loop has no overall limit.
        curAction = WifiManager.WIFI_STATE_CHANGED_ACTION;
        expectingTaskStatus = WifiManager.WIFI_STATE_ENABLED;
        while (!wifiHelper.isWifiEnabled()) {
            startWaitResponse(15000);
        }
        Log.i("ConfigDeviceApTask", "doTask-----after openWifi");


        try {
            String ssid = para.getString("ssid");
            //连接wifi热点
            int wifiConnectTimeout = 60;
            int timeoutCount = 0;
            if (!wifiHelper.connectWifi(ssid, null)) {
                if (callbackContext != null)
                    callbackContext.error(CallbackResult.create(-5, "WIFI连接失败"));
                return;
            }
            // Polls the current SSID up to 60 times, 300 ms apart (about 18 s). If it matches on
            // the 60th check, the count stays at 60. Only when all 60 checks miss does the final
            // test bring it to 61, which is what the check below looks for.
            while (timeoutCount++ < wifiConnectTimeout) {
                if (ssid.equals(wifiHelper.getCurrentSsid())) {
                    //连接成功
                    break;
                }
                Thread.sleep(300);
            }
            if (timeoutCount > wifiConnectTimeout) {
                //连接超时
                if (callbackContext != null)
                    callbackContext.error(CallbackResult.create(-3, "WIFI连接失败"));
                return;
            }

        } catch (Exception e) {

            if (callbackContext != null)
                callbackContext.error(CallbackResult.create(-3, e.getMessage()));
            return;
        }

        Log.i("ConfigDeviceApTask", "-------after connectWifi");

        UdpClient uc = null;
        // The gateway address can be overridden by the device.gateway system property. The
        // local-address prefix below stays fixed.
        String gateway = System.getProperty("device.gateway", "192.168.4.1");
        String prefix_4 = "192.168.4.";
        int localIpCheckTimeout = 60, timeoutCount = 0;
        // A new UdpClient is made on each of up to 60 tries, about 30 s in all, until the phone
        // has a 192.168.4.x address; only when every try missed is the count past 60.
        while (timeoutCount++ < localIpCheckTimeout) {
            if (uc != null) {
                uc.close();
                uc = null;
            }

            uc = new UdpClient(gateway, 3333, this);

            String selfIp = CommonUtils.getLocalIpAddress();

            if (selfIp != null && selfIp.startsWith(prefix_4)) {
                break;
            }
            try {
                Thread.sleep(500);
            } catch (Exception e) {

            }

        }

        if (timeoutCount > localIpCheckTimeout) {
            uc.close();
            if (callbackContext != null)
                callbackContext.error(CallbackResult.create(-6, "WIFI连接超时"));
            return;
        }

        Log.i("ConfigDeviceApTask", "-------local ip=" + CommonUtils.getLocalIpAddress());

        // Sends up to 5 times, 1.5 s apart (about 7.5 s), and stops as soon as handleMessage sets
        // received. A failed send is only logged, and the loop goes on.
        int sendCounter = 5;
        while (sendCounter-- > 0) {
            try {
                if (received) {
                    break;
                } else {
                    //发送消息
                    try {
                        uc.send(para.getString("message").getBytes());
                    } catch (Exception e) {
                        Log.e("TAG", "send error: ",e);
                    }

                }
                Thread.sleep(1500);
            } catch (Exception e) {
                Log.i("ConfigDeviceApTask", "doTask-----send udp msg error2," + e.getMessage());
                if (callbackContext != null)
                    callbackContext.error(CallbackResult.create(-3, e.getMessage()));
                uc.close();
                return;
            }
        }
        Log.i("ConfigDeviceApTask", "doTask-----after send udp msg");

        // Waits up to 60 s for a reply that has not yet arrived. handleMessage ends the wait. A
        // timeout reports -4, and the caller still calls taskDone.
        if (!received) {
            if (!startWaitResponse(60000)) {
                if (callbackContext != null)
                    callbackContext.error(CallbackResult.create(-4, "接收模组数据超时"));
            }
        }
        uc.close();
    }

    /**
     * Finds the device in the BluetoothDevice list stored under StorageKey_bleDevice whose name
     * equals ssid and whose address equals bleaddr. A missing key, an empty or missing list, or no
     * match gives null.
     */
    public BluetoothDevice getDevice() {

        try {

            String ssid = para.getString("ssid");
            String bleaddr = para.getString("bleaddr");
            List<BluetoothDevice> bleDeviceList = (List<BluetoothDevice>) DeviceTask.getStorage(StorageKey_bleDevice);

            if (bleDeviceList != null) {
                for (BluetoothDevice bd : bleDeviceList) {
                    if (ssid.equals(bd.getName()) && bleaddr.equals(bd.getAddress())) {
                        return bd;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Makes up to 4 attempts. Each one waits up to 1 s (100 × 10 ms) for the previous write to
     * finish and then allows 1 s for the ack. If the previous write is still busy after that
     * second, the method returns false without trying again. A failed write or a missing ack moves
     * on to the next attempt.
     */
    public boolean sendSingleFrame(byte[] frame) {
        int trySendCounter = 4;
        while (trySendCounter-- > 0) {
            int waitCounter = 100;
            while (bleCurStatus == BleStatus_sendingMessage && waitCounter-- > 0) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if (bleCurStatus == BleStatus_sendingMessage) {
                Log.i("ble", "sendSingleFrame bleCurStatus == BleStatus_sendingMessage, length-" + frame.length);
                return false;
            } else {
                // The awaited ack is set, and the monitor held, before the write, so an ack that
                // comes at once is neither ignored nor lost before the wait starts.
                synchronized (monitor) {
                    waitingMessageType = Frame.TYPE_ACK;
                    // The second byte of the frame is the sequence number. handleBleMessage
                    // compares it with AckFrame.getSequence before it wakes this wait.
                    waitingSeqNumber = frame[1];
                    if (writeGattCharacteristic(frame)) {
                        // 等待该帧的应答帧
                        if (startWaitResponse(1000)) {
                            return true;
                        }
                    } else {
                        Log.e("BLE", "writeGattCharacteristic false" );
                    }
                }
            }
        }
        return false;
    }

    /**
     * Splits the message into frames with FrameSplitter and sends them in order. Each frame must
     * be acknowledged before the next one goes out. The first frame that fails stops the send. A
     * missing "message" key or any thrown exception gives false.
     */
    public boolean sendBleMessage() {
        try {
            int index = 1;
            String msg = para.getString("message");
            List<byte[]> frameList = FrameSplitter.split(msg);
            Iterator<byte[]> iFrame = frameList.iterator();
            while (iFrame.hasNext()) {
                byte[] frame = iFrame.next();
                if (!sendSingleFrame(frame)) {
                    Log.e("BLE", "发送单包消息失败，包号：" + index);
                    return false;
                }
                index++;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Called from the GATT notification callback with each notified value taken as one whole
     * frame. Frames that do not parse, and frames of a type nobody is waiting for, are dropped.
     */
    public void handleBleMessage(byte[] fullFrame) {
        Frame frame = FrameParser.parse(fullFrame);
        if (frame == null) {
            return;
        }

        switch (frame.getType()) {
            case Frame.TYPE_ACK: {
                // 应答帧
                if (waitingMessageType == frame.getType()) {
                    AckFrame af = (AckFrame) frame;
                    // An ack with the wrong sequence number is ignored, and the sender's 1 s wait
                    // then times out.
                    if (waitingSeqNumber == af.getSequence()) {
                        synchronized (monitor) {
                            waitingMessageType = -1;
                            waitingSeqNumber = -1;
                            hasResponse = true;
                            monitor.notify();
                        }
                    }
                }
            }
            break;
            case Frame.TYPE_DATA: {
                // 数据帧
                if (waitingMessageType == frame.getType()) {
                    DataFrame df = (DataFrame) frame;
                    byte[] payload = df.getPayload();
                    String payloadStr = new String(payload);
                    Log.i("Handler", "Recive Handle Message: [" + payloadStr + "]");

                    try {
                        JSONObject alljson = new JSONObject(payloadStr);
                        JSONObject params = alljson.getJSONObject("params");
                        int code = params.getInt("code");
                        // The device's code is raised by 4 before it is passed on. For example, a
                        // device code of 3 goes out as "code":7, and 0 goes out as 4.
                        params.put("code", code + 4);
                        retStr = alljson.toString();
                        // Codes 0 and 3 end the 30 s wait in connectBle, and taskDone then returns
                        // retStr through success. Other codes go out at once through doCallback,
                        // which keeps the callback open for the final code, and are not kept for
                        // taskDone to send again.
                        if (code == 0 || 3 == code) {
                            bleGattClose();
                            synchronized (monitor) {
                                hasResponse = true;
                                monitor.notify();
                            }
                        } else {
                            doCallback(1, retStr);
                            retStr = null;
                        }

                    } catch (Exception e) {
                        // A payload that is not JSON, or that lacks params.code, is passed on as
                        // the raw text followed by the exception message.
                        doCallback(1, payloadStr + "--" + e.getMessage());
                    }
                }
            }
            break;
            default:
                break;
        }
    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode) {
    }

    /**
     * Takes the whole UDP datagram as the reply, without parsing it. Any datagram counts, and it
     * ends the current wait as a success.
     */
    @Override
    public void handleMessage(byte[] fullFrame) {
        String payloadStr = new String(fullFrame);
        Log.i("Handler", "Recive Handle Message: [" + payloadStr + "]");
        try {
            retStr = payloadStr;
            received = true;
            synchronized (monitor) {
                hasResponse = true;
                monitor.notify();
            }
        } catch (Exception e) {
            if (callbackContext != null)
                callbackContext.error(CallbackResult.create(-2, e.getMessage()));
        }

    }

    /**
     * A Q-and-later variant of doTask. It polls for location permission every 200 ms with no
     * limit, waits for Wi-Fi using expectingTaskStatus 12, and joins ssid while polling every 1 s,
     * up to 60 times. It then pauses 10 s, sends 5 times 100 ms apart, and waits 60 s. Every error
     * it reports is -2, except -5 for the join timeout.
     */
    public void doTask10() {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return;
        }

        Log.i("ConfigDeviceApTask", "-----thread=" + this.toString());

        while (!CommonUtils.hasLocationPermission(context)) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        Log.i("ConfigDeviceApTask", "-----after requestLocationPermission");


        while (!wifiHelper.isWifiEnabled()) {
            curAction = WifiManager.NETWORK_STATE_CHANGED_ACTION;
            expectingTaskStatus = 12;
            startWaitResponse(15000);
        }
        Log.i("ConfigDeviceApTask", "-----after openWifi");

        try {
            String ssid = para.getString("ssid");
            //连接wifi热点
            int wifiConnectTimeout = 60;
            int timeoutCount = 0;
            if (!wifiHelper.connectWifi(ssid, null)) {
                if (callbackContext != null)
                    callbackContext.error(CallbackResult.create(-2, "WIFI连接失败"));
                return;
            }
            while (timeoutCount++ < wifiConnectTimeout) {
                if (ssid.equals(wifiHelper.getCurrentSsid())) {
                    //连接成功
                    break;
                }
                Thread.sleep(1000);
            }
            if (timeoutCount > wifiConnectTimeout) {
                //连接超时
                if (callbackContext != null)
                    callbackContext.error(CallbackResult.create(-5, "WIFI连接超时"));
                return;
            }
            Thread.sleep(10000);

        } catch (Exception e) {

            if (callbackContext != null)
                callbackContext.error(CallbackResult.create(-2, e.getMessage()));
            return;
        }

        String gateway = System.getProperty("device.gateway", "192.168.4.1");
        UdpClient uc = new UdpClient(gateway, 3333, this);

        int sendCounter = 5;
        // Unlike doTask, all 5 sends go out whatever the reply state, and send exceptions are
        // silently ignored.
        while (sendCounter-- > 0) {
            try {
                Thread.sleep(100);
                //发送消息
                try {
                    uc.send(para.getString("message").getBytes());
                } catch (Exception e) {

                }

            } catch (Exception e) {

                if (callbackContext != null)
                    callbackContext.error(CallbackResult.create(-2, e.getMessage()));
                Log.i("UDP", "UDP CLOSE" + e.getMessage());
                uc.close();
                return;
            }
        }
        if (!startWaitResponse(60000)) {
            if (callbackContext != null)
                callbackContext.error(CallbackResult.create(-2, "数据包发送超时"));
        }
        uc.close();

    }

    /**
     * The choice of path follows the presence of bleaddr. The existing comment covers the
     * fallback.
     */
    @Override
    public void run() {

        try {
            String bleaddr = para.has("bleaddr") ? para.getString("bleaddr") : "";

            // A non-empty bleaddr tries BLE first and falls back to the AP path if that fails. A
            // missing or empty bleaddr takes the AP path.
            if (bleaddr != null && bleaddr.length() > 0) {
                if (!connectBle()) {
                    connectAp();
                }
            } else {
                connectAp();
            }

        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("TAG", "run: ", e);
        }
    }

    /**
     * Creates a new UdpClient after onAvailable has bound the process. It sends up to 3 times, 1.5
     * s apart, stopping once a reply has arrived, and waits up to 60 s if none has. It then closes
     * the client and calls taskDone even after a timeout, in which case retStr is null and no
     * success is sent.
     */
    public void send() {
        String gateway = System.getProperty("device.gateway", "192.168.4.1");
        UdpClient uc = new UdpClient(gateway, 3333, this);

        int sendCounter = 3;
        while (sendCounter-- > 0) {
            try {
                if (received) {
                    break;
                } else {
                    //发送消息
                    try {
                        uc.send(para.getString("message").getBytes());
                    } catch (Exception e) {
                        Log.e("TAG", "send error: ",e);
                    }

                }
                Thread.sleep(1500);
            } catch (Exception e) {
                uc.close();
                if (callbackContext != null)
                    callbackContext.error(CallbackResult.create(-2, e.getMessage()));
                Log.i("UDP", "UDP CLOSE" + e.getMessage());
                return;
            }
        }

        if (!received) {
            if (!startWaitResponse(60000)) {
                if (callbackContext != null)
                    callbackContext.error(CallbackResult.create(-2, "数据包发送超时"));
            }
        }
        uc.close();
        taskDone();
    }

    /**
     * Clears hasResponse and waits up to waitTime ms for a notify. It returns true only if the
     * signaller set hasResponse during the wait. A notify with hasResponse false, such as the one
     * from close, ends the wait early with false. An interrupt is swallowed and also returns the
     * current flag.
     */
    public boolean startWaitResponse(long waitTime) {
        boolean ret = false;
        synchronized (monitor) {
            hasResponse = false;
            try {
                monitor.wait(waitTime);
            } catch (Exception e) {
            }
            ret = hasResponse;
        }
        return ret;
    }

    @Override
    public void statusChange(String action, int statusCode) {
        // A matching action always ends the wait. The result is true only for the expected code,
        // so a status that differs from it ends the wait with false and the caller checks again.
        if (action.equals(curAction)) {
            synchronized (monitor) {
                hasResponse = statusCode == expectingTaskStatus;
                monitor.notify();
            }
        }
    }

    /**
     * Needs bleGatt and the out characteristic from onServicesDiscovered. The return value only
     * says whether the write was queued. Completion arrives later in onCharacteristicWrite.
     */
    public boolean writeGattCharacteristic(byte[] data) {
        bleGattServiceCharacteristic_out.setValue(data);
        // Busy before the write, as its completion may come before the call returns.
        bleCurStatus = BleStatus_sendingMessage;
        boolean bret = bleGatt.writeCharacteristic(bleGattServiceCharacteristic_out);
        if (!bret) {
            // A write that was never queued gets no onCharacteristicWrite, so the busy flag is
            // cleared here instead.
            bleCurStatus = BleStatus_idle;
        }

        Log.i("ble", "bleGatt.writeCharacteristic-" + data.length + ":" + bret);
        return bret;
    }

    @Override
    public void taskDone() {
        // Clears the singleton first, so getInstance after this makes a fresh task without calling
        // taskQuit on this one; a newer task that replaced this one keeps it.
        super.taskDone();

        // Sends success only when a reply was kept and the task has not been closed.
        if (retStr != null && callbackContext != null) {
            callbackContext.success(retStr);
        }

    }

    /**
     * A flag of 1 sends msg with true, and any other value sends it with false.
     */
    public void doCallback(int flag, String msg) {
        if (callbackContext == null) return;
        if (flag == 1) {
            CommonUtils.sendResult(callbackContext, true, msg);
        } else {
            CommonUtils.sendResult(callbackContext, false, msg);
        }
    }

    /**
     * Worked example with maxConnectionNum at 3: the first status-133 failure brings the count to
     * 1 and reconnects, and the second brings it to 2 and reconnects. The third reaches 3 and
     * returns false, so the caller closes the connection. Each reconnect waits 2 s on a new
     * thread, then calls connect on the same handle, unless close has cleared callbackContext in
     * the meantime.
     */
    private boolean reConnect(BluetoothGatt gatt) {
        if (gatt == null || ++reConnectionNum >= maxConnectionNum) {
            return false;
        }
        new Thread(() -> {
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (callbackContext == null) return;
            gatt.connect();
        }).start();
        return true;
    }

    /**
     * Runs on Binder threads. It advances connectBle by signalling the monitor after service
     * discovery and after the MTU change. It passes notifications on to handleBleMessage.
     */
    private BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.i("ble", "onConnectionStateChange status:" + status + "  newState:" + newState);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    Log.i("ble", "Connected to GATT server.");
                    //Attempts to discover services after successful connection.
                    gatt.discoverServices();

                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // Closing on disconnect or on a failed status does not notify the monitor. Any
                    // wait in connectBle therefore runs until its timeout.
                    bleGattClose();
                }
            } else {
                // 133：GATT 错误，尝试重连
                if (133 == status && reConnect(gatt)) {
                    return;
                }
                Log.d("ble", "onConnectionStateChange received: " + status);

                bleGattClose();
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            //读取Characteristic时的回调
            Log.i("ble", "onCharacteristicRead");
            Log.e("ble", "onCharacteristicRead,status=" + status);

        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            //写入Characteristic时的回调
            // Clears the busy flag that writeGattCharacteristic set, letting sendSingleFrame issue
            // the next write.
            bleCurStatus = BleStatus_idle;
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.i("ble", "onCharacteristicWrite ok");
            } else {
                Log.i("ble", "onCharacteristicWrite fail " + status);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Each notification value is handled on its own. handleBleMessage expects it to be a
            // complete frame.
            byte[] bytes = characteristic.getValue();

            Log.i("ble", "Recive :" + CommonUtils.toHexString(bytes));
            handleBleMessage(bytes);

        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                //读取数据成功
                Log.i("ble", "onDescriptorRead读取数据成功");
            } else {
                //读取数据失败
                Log.i("ble", "onDescriptorRead读取数据失败");
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            //写入Descriptor时的回调
            Log.d("ble", "onDescriptorWrite");
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            // A failed MTU change sends no signal, so connectBle's 3 s wait times out.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Writing ENABLE_NOTIFICATION_VALUE to the client configuration descriptor tells
                // the device to send notifications. setCharacteristicNotification makes the stack
                // deliver them to onCharacteristicChanged.
                BluetoothGattDescriptor descriptor = bleGattServiceCharacteristic_in.getDescriptor(BleUuids.CLIENT_CONFIG_UUID);
                if (descriptor != null) {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    bleGatt.writeDescriptor(descriptor);
                }
                bleGatt.setCharacteristicNotification(bleGattServiceCharacteristic_in, true);
                // The default write type asks for a response, which causes onCharacteristicWrite
                // to fire and clear bleCurStatus.
                bleGattServiceCharacteristic_out.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);

                synchronized (monitor) {
                    hasResponse = true;
                    monitor.notify();
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, final int status) {
            //发现新的Services时的回调
            Log.i("ble", "onServicesDiscovered status" + status);
            bleGattService = gatt.getService(BleUuids.SERVICE_UUID);
            if (bleGattService != null) {

                Log.i("ble", "Services Discovered");
                // The same handle connectGatt returned, which bleGattClose can close before this.
                bleGatt = gatt;
                bleGattServiceCharacteristic_out = bleGattService.getCharacteristic(BleUuids.WRITE_UUID);
                bleGattServiceCharacteristic_in = bleGattService.getCharacteristic(BleUuids.NOTIFY_UUID);
                // Success is recorded only when both characteristics exist. A missing service or
                // characteristic leaves hasResponse false.
                if (bleGattServiceCharacteristic_out != null && bleGattServiceCharacteristic_in != null) {
                    hasResponse = true;
                    Log.i("ble", "Characteristic Discovered");
                }
            }
            // Notifies in every case, so a missing service ends connectBle's 30 s wait at once
            // with false.
            synchronized (monitor) {
                monitor.notify();
            }
        }
    };
}
