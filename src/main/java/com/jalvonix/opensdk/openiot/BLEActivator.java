/*
 * Sends a configuration payload to a BLE peripheral and reports progress and results as numeric
 * codes on a ConfigCallback, with a nested static scanner that collects nearby named devices. A
 * session connects, retries on status 133, discovers the service, enables notifications and then
 * writes the payload in chunks one at a time. Each next chunk is sent only after a valid ack
 * notification, and after the last one the session waits up to timeoutMillis for a data
 * notification. GATT callbacks, a main-looper handler running ack and result timers, and a
 * per-session pool of three threads share the instance fields, kept in step by lock and the
 * volatile stopped flag. failWithCode, closeConnection and resetState each end a session, and
 * whichever runs first makes the others return early.
 */
package com.jalvonix.opensdk.openiot;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.lifecycle.Lifecycle;

import androidx.annotation.NonNull;

import config.DebugConfig;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import androidx.core.content.PermissionChecker;

import protocol.ConfigCallback;
import protocol.PacketUtils;

/**
 * Acts as its own GATT callback, so every event of the connection opened in startConfigNetwork
 * arrives in the overrides below.
 */
@SuppressLint("MissingPermission")
public class BLEActivator extends BluetoothGattCallback {

    public static final String TAG = "BLEActivator";
    /**
     * Short 16-bit identifiers written in Bluetooth base UUID form; onServicesDiscovered looks up
     * this service and its write and notify characteristics by them.
     */
    public final UUID serviceUuid = UUID.fromString("0000ffff-0000-1000-8000-00805f9b34fb");
    public static final String WRITE_CHARACTERISTIC_UUID = "0000ff01-0000-1000-8000-00805f9b34fb";
    public static final String NOTIFY_CHARACTERISTIC_UUID = "0000ff02-0000-1000-8000-00805f9b34fb";
    public static final String CLIENT_CONFIG_DESCRIPTOR_UUID = "00002902-0000-1000-8000-00805f9b34fb";

    /**
     * Handle adopted in onServicesDiscovered once the characteristics are found; writePacket does
     * nothing while it is null.
     */
    public BluetoothGatt gatt;
    /**
     * Handle returned by connectGatt, kept until onServicesDiscovered moves it into gatt, so a
     * stop before that point can still disconnect and close it.
     */
    public BluetoothGatt connectingGatt;

    public ConfigCallback callback;
    /**
     * Wait after the last chunk for the device's result; a non-positive argument to
     * startConfigNetwork keeps whatever value the previous session left, starting at 30 seconds.
     */
    public long timeoutMillis = 30_000;
    public byte[] payload;

    public BluetoothGattCharacteristic writeCharacteristic;
    public BluetoothGattCharacteristic notifyCharacteristic;

    public Handler handler;
    public volatile boolean stopped = true;

    public ExecutorService executor;

    public final Object lock = new Object();

    /**
     * Chunks of payload built on connection, with packetIndex naming the chunk now awaiting its
     * ack.
     */
    public List<byte[]> packets;
    public int packetIndex;

    /**
     * One counter shared by ack timeouts and invalid acks for the current chunk; writePacket
     * resets it when moving to a different index.
     */
    public int retryCount = 0;
    public final int writeRetryLimit = 3;

    /**
     * Volatile because it is set in onCharacteristicChanged and read by handleAckTimeout on the
     * main looper.
     */
    public volatile boolean ackReceived;
    public Runnable ackTimeoutTask = null;
    public Runnable finishTimeoutTask;
    public final int ackRetryLimit = 3;

    public int connectAttempts = 0;
    public final int connectRetryLimit = 3;
    /**
     * A connection status equal to this value triggers up to two reconnects in
     * onConnectionStateChange instead of ending the session.
     */
    public final int gattErrorStatus = 133;

    public final int mtuSize = 6;

    /**
     * Touched only when debug logging is on: raised on each connect, printed and zeroed on each
     * disconnect.
     */
    public static short failedConnectCount = 0;

    /**
     * 配网入口
     */
    public void configureNetwork(Context context,
                                 BluetoothDevice device,
                                 byte[] payload,
                                 long timeoutMillis,
                                 ConfigCallback callback) {
        // Holding the lock keeps a start from interleaving with a stop, a failure or a packet
        // write on another thread.
        synchronized (lock) {
            startConfigNetwork(context, device, payload, timeoutMillis, callback);
        }
    }

    /**
     * 手动中断
     */
    public void stopConfigNetwork() {
        synchronized (lock) {
            if (DebugConfig.debug){
                Log.e(TAG, "ble stop");
            }
            // Ends the session without sending any code, because closeConnection drops the
            // callback instead of reporting to it.
            closeConnection();
        }
    }

    public void startConfigNetwork(Context context,
                                   BluetoothDevice device,
                                   byte[] payload,
                                   long timeoutMillis,
                                   ConfigCallback callback) {

        // The stopped flag is true while the activator is idle. A second start while a session
        // runs is refused with 10012 on that session's pool, and the running session is left
        // untouched.
        if (!stopped) {
            // The 10012 goes to the callback of this new call, queued on the running session's
            // pool.
            executor.execute(() -> {
                notifyResponseTimeout(callback);
            });
            if (DebugConfig.debug){
                Log.e(TAG, "当前有蓝牙正在配网，若要继续，请先调用 stop");
            }
            return;
        }

        // Any other call gets a new pool, so that even a rejection below is reported
        // asynchronously; a rejected call shuts its pool down once the report has run. Both
        // closeConnection and failWithCode shut a session's pool down and null it.
        executor = Executors.newFixedThreadPool(3);

        BluetoothManager manager = context.getSystemService(BluetoothManager.class);
        BluetoothAdapter adapter = manager.getAdapter();

        if (adapter == null) {
            if (DebugConfig.debug){
                Log.e(TAG, "当前设备不支持蓝牙！");
            }
            executor.execute(() -> {
                notifyBluetoothUnavailable(callback);
            });
            executor.shutdown();
            return;
        }
        
        // A missing adapter and an adapter not switched on both give the caller 10002.
        if (adapter.getState() != BluetoothAdapter.STATE_ON) {
            if (DebugConfig.debug){
                Log.e(TAG, "蓝牙未开启");
            }
            executor.execute(() -> {
                notifyBluetoothDisabled(callback);
            });
            executor.shutdown();
            return;
        }

        if (device == null) {
            executor.execute(() -> {
                notifyNoDevice(callback);
            });
            executor.shutdown();
            return;
        }

        if (payload == null || payload.length == 0) {
            if (DebugConfig.debug){
                Log.e(TAG, "分包出错");
            }
            executor.execute(() -> {
                notifyInvalidPayload(callback);
            });
            executor.shutdown();
            return;
        }

        this.payload = payload;
        this.callback = callback;
        if (timeoutMillis > 0){
            this.timeoutMillis = timeoutMillis;
        }
        // Ack and result timers are posted here, so handleAckTimeout and handleNotifyTimeout run
        // on the main thread.
        this.handler = new Handler(Looper.getMainLooper());
        // Cleared only after payload, callback and handler are set, so code that checks stopped
        // finds them in place.
        this.stopped = false;

        if (DebugConfig.debug){
            Log.e(TAG, "start connectGatt");
        }
        // The count of status-133 reconnects and the packet retry count are per session, so both
        // are reset before each new connectGatt.
        connectAttempts = 0;
        retryCount = 0;
        // A direct connection (autoConnect false) over LE; its outcome arrives in
        // onConnectionStateChange, which drives the rest of the session.
        connectingGatt = device.connectGatt(context.getApplicationContext(), false, this, BluetoothDevice.TRANSPORT_LE);
    }

    /** 断开连接并释放资源 */
    public void closeConnection() {
        // Returns at once if the session already ended; otherwise it is the only teardown that
        // disconnects and closes both handles, and it reports nothing.
        if (stopped){
            return;
        }
        stopped = true;

        // Both timers are removed so that neither fires into a later session that reuses the
        // fields.
        if (ackTimeoutTask != null && handler != null) {
            handler.removeCallbacks(ackTimeoutTask);
            ackTimeoutTask = null;
        }
        if (finishTimeoutTask != null && handler != null) {
            handler.removeCallbacks(finishTimeoutTask);
            finishTimeoutTask = null;
        }
        if(connectingGatt != null){
            connectingGatt.disconnect();
            connectingGatt.close();
            connectingGatt = null;
        }
        if (gatt != null){
            gatt.disconnect();
            gatt.close();
            gatt = null;
            if (DebugConfig.debug){
                Log.e(TAG, "调用了 gatt.close()");
            }
        }
        writeCharacteristic = null;
        notifyCharacteristic = null;
        callback = null;
        packets = null;
        handler = null;
        // shutdown lets tasks already queued, such as a pending callback report, finish before the
        // threads exit.
        if (executor != null) {
            executor.shutdown();
            executor = null;
        }
        System.gc();
    }

    public final void failWithCode(BluetoothGatt gatt, int code) {
        // The whole teardown holds the lock, so a pool thread sending a packet or handling an ack,
        // which hold it too, never sees the handle, packets or handler half cleared.
        synchronized (lock) {
            if (stopped) {
                return;
            }
            stopped = true;

            // Closes the handle passed in, not the field: a failure in onServicesDiscovered passes
            // the connecting handle while this.gatt is still null, so the connecting field is then
            // only cleared.
            if (gatt != null) {
                gatt.disconnect();
                gatt.close();
                if (DebugConfig.debug){
                    Log.e(TAG, "调用了 gatt.close()");
                }
            }

            this.gatt = null;
            connectingGatt = null;
            writeCharacteristic = null;
            notifyCharacteristic = null;
            packets = null;

            // Timers still posted are not removed here; when one runs it finds stopped set and
            // returns.
            handler = null;

            // The report is queued before shutdown, since an executor rejects new tasks once shut
            // down, and the callback is taken into a local because the field is cleared.
            if (callback != null) {
                final ConfigCallback cb = callback;
                callback = null;
                executor.execute(() -> {
                    notifyError(cb, code);
                });
            }
            if (executor != null) {
                executor.shutdown();
                executor = null;
            }

            System.gc();
        }
    }

    // ----------------------------------------
    // 超时处理
    // ----------------------------------------

    public final void handleAckTimeout() {
        // Any notification after the write sets ackReceived, which cancels the resend. With
        // retryCount at 0, a first timeout makes it 1 and a second makes it 2, each resending the
        // chunk; a third makes it 3 and ends with 10008, so a chunk is written at most three
        // times.
        if (ackReceived || stopped) {
            return;
        }
        retryCount++;
        if (retryCount < ackRetryLimit) {
            // Same index, so writePacket keeps the raised retryCount.
            writePacket(packetIndex);
        } else {
            failWithCode(gatt, 10008);
            if (DebugConfig.debug){
                Log.e(TAG, "第 " + packetIndex + " 个包发了" + ackRetryLimit + "次都没收到ack回复");
            }
        }
    }

    public final void handleNotifyTimeout() {
        if (stopped){
            return;
        }
        failWithCode(gatt, 10011);
        if (DebugConfig.debug){
            Log.e(TAG, "等了 " + (timeoutMillis / 1000) + "秒 也没收到蓝牙的通知");
        }
    }

    /**
     * Writes one chunk and starts its one-second ack timer; callers outside this method pass 0,
     * the next index or the current index for a resend.
     */
    public final void writePacket(int index) {
        synchronized (lock) {
            if (gatt != null && !stopped) {
                if (DebugConfig.debug){
                    Log.e(TAG, "writeValue: 第 " + retryCount + " 次发送第 " + index + " 个包");
                }
                // Moving to a new chunk starts its retry budget fresh, while a resend of the same
                // index keeps counting.
                if (packetIndex != index) {
                    retryCount = 0;
                }
                packetIndex = index;
                ackReceived = false;

                writeCharacteristic.setValue(packets.get(index));
                gatt.writeCharacteristic(writeCharacteristic);

                // Each write replaces the stored timer; onCharacteristicChanged removes the
                // current one when any notification arrives.
                ackTimeoutTask = () -> handleAckTimeout();
                handler.postDelayed(ackTimeoutTask, 1000);
            }
        }
    }

    // ----------------------------------------
    // 状态重置
    // ----------------------------------------

    public final void resetState() {
        // Clears state like closeConnection but leaves the handles open, because its caller in
        // onConnectionStateChange closes the handle itself right after.
        if (stopped){
            return;
        }
        stopped = true;

        if (DebugConfig.debug){
            Log.e(TAG, "setNull");
        }
        // Every path that clears handler sets stopped first, so after the early return handler is
        // still set here.
        if (ackTimeoutTask != null) {
            handler.removeCallbacks(ackTimeoutTask);
            ackTimeoutTask = null;
        }
        if (finishTimeoutTask != null) {
            handler.removeCallbacks(finishTimeoutTask);
            finishTimeoutTask = null;
        }

        gatt = null;

        connectingGatt = null;

        writeCharacteristic = null;
        notifyCharacteristic = null;
        packets = null;
        callback = null;

        handler = null;
        if (executor != null) {
            executor.shutdown();
            executor = null;
        }

        System.gc();
    }

    // ----------------------------------------
    // BluetoothGattCallback
    // ----------------------------------------

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        if (DebugConfig.debug){
            Log.e(TAG, "onConnectionStateChange status: " + status + ", newState: " + newState);
        }
        // Taken before resetState can clear the field, so the connect or disconnect report still
        // reaches the session's caller.
        final ConfigCallback cb = callback;
        // A success status with a state other than connected is a disconnect and ends the
        // session below, as any other status does.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                if (DebugConfig.debug){
                    failedConnectCount += 1;
                    Log.e(TAG, "onConnectionStateChange: 已连接上 " + gatt.getDevice().getName());
                }
                executor.execute(() -> {
                    notifyConnected(cb);
                });
                // Split before discovery, so the chunks exist by the time onServicesDiscovered
                // starts the writes.
                packets = PacketUtils.splitPackets(payload, 230);
                executor.execute(() -> {
                    gatt.discoverServices();
                });
                return;
            }
        } else if (gattErrorStatus == status){
            // With connectRetryLimit 3, a first and second 133 each schedule a reconnect; the
            // third raises the count to 3 and falls through to end the session with 10003.
            connectAttempts++;
            if (connectAttempts < connectRetryLimit){
                executor.execute(() -> {
                    reconnectGatt(status, gatt);
                });
                return;
            }
        }

        if (!stopped) {
            if (DebugConfig.debug){
                Log.e(TAG, "onConnectionStateChange: 配网还未完成就断开了");
            }
            // Queued before resetState shuts the pool down and clears it.
            executor.execute(() -> {
                notifyDisconnected(cb);
            });
            synchronized (lock) {
                resetState();
            }
        }

        // Reached on every path except a successful connect or a scheduled reconnect, including
        // when the session had already ended.
        gatt.disconnect();
        gatt.close();
        
        if (DebugConfig.debug){
            Log.e(TAG, "onConnectionStateChange: 已断连 " + gatt.getDevice().getName());
            Log.e(TAG, "onConnectionStateChange error ---"
                            + " count: " + failedConnectCount
                            + ", status: " + status
                            + ", newState: " + newState);
            failedConnectCount = 0;
        }
    }

    /**
     * Sleeps two seconds on a pool thread, so neither the main thread nor the GATT callback thread
     * is held; an interrupt only cuts the wait short and the reconnect still happens.
     */
    public static void reconnectGatt(int status, BluetoothGatt gatt) {
        try {
            Thread.sleep(2_000);
        } catch (InterruptedException e) {
            if (DebugConfig.debug){
                Log.e(TAG, "onConnectionStateChange", e);
            }
        }
        if (DebugConfig.debug){
            Log.e(TAG, "由于 status = " + status + " 重连");
        }
        // Reuses the same handle, so the new outcome comes back through onConnectionStateChange.
        gatt.connect();
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        // A failed MTU exchange ends the session with 10006; a successful one moves on to service
        // discovery on the pool.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            failWithCode(gatt, 10006);
            if (DebugConfig.debug){
                Log.e(TAG, "onMtuChanged MTU协商失败");
            }
            return;
        }
        if (DebugConfig.debug){
            Log.e(TAG, "MTU 协商 好了 MTU: " + mtu);
        }
        executor.execute(() -> {
            gatt.discoverServices();
        });
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        // The discovery status is not checked; a missing service gives 10004, missing
        // characteristics 10005, and a refused notification setup 10007.
        BluetoothGattService service = gatt.getService(serviceUuid);
        if (service == null) {
            failWithCode(gatt, 10004);
            if (DebugConfig.debug){
                Log.e(TAG, "onServicesDiscovered 指定服务没找到");
            }
            return;
        }

        writeCharacteristic = service.getCharacteristic(UUID.fromString(WRITE_CHARACTERISTIC_UUID));
        notifyCharacteristic = service.getCharacteristic(UUID.fromString(NOTIFY_CHARACTERISTIC_UUID));

        if (writeCharacteristic == null || notifyCharacteristic == null) {
            failWithCode(gatt, 10005);
            if (DebugConfig.debug){
                Log.e(TAG, "onServicesDiscovered 指定特征没找到");
            }
            return;
        }

        if (!gatt.setCharacteristicNotification(notifyCharacteristic, true)) {
            failWithCode(gatt, 10007);
            if (DebugConfig.debug){
                Log.e(TAG, "蓝牙特征监听失败");
            }
            return;
        }

        // The device sends notifications once its client characteristic configuration descriptor
        // (0x2902) says so. It is written only when found, and its write result is not waited for.
        BluetoothGattDescriptor descriptor = notifyCharacteristic.getDescriptor(
                UUID.fromString(CLIENT_CONFIG_DESCRIPTOR_UUID));
        if (descriptor != null) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(descriptor);
        }
        if (DebugConfig.debug){
            Log.e(TAG, "已设置蓝牙特征监听");
        }
        
        // Writes with response, so onCharacteristicWrite reports each chunk's write result.
        writeCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        // Must be set before sendConfigInfo runs, since writePacket does nothing without it.
        this.gatt = gatt;

        // The handle now lives in gatt only, so a later stop closes it once.
        connectingGatt = null;

        executor.execute(() -> {
            sendConfigInfo();
        });
    }

    public final void sendConfigInfo() {
        if (DebugConfig.debug){
            Log.e(TAG, "准备发送配网信息");
        }
        // Only the first chunk starts here; each later chunk is written from handleWriteAck.
        writePacket(0);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic ch, int status) {
        if (DebugConfig.debug){
            if(status != BluetoothGatt.GATT_SUCCESS){
                Log.e(TAG, "onCharacteristicWrite: response反馈 第 " + packetIndex + " 个数据包发送失败");
            } else {
                Log.e(TAG, "onCharacteristicWrite: response反馈 第 " + packetIndex + " 个数据包发送成功");
            }
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic ch) {
        // Set for every notification, ack or data, valid or not, so any reply stops the pending
        // resend.
        ackReceived = true;

        if (ackTimeoutTask != null) {
            handler.removeCallbacks(ackTimeoutTask);
            ackTimeoutTask = null;
        }

        byte[] value = ch.getValue();
        // Frames shorter than PacketUtils.MIN_PACKET_SIZE or with a bad checksum end the session
        // with 10009, and the result timer is cancelled first so it cannot add a 10011.
        if (value == null || value.length < PacketUtils.MIN_PACKET_SIZE){
            if (finishTimeoutTask != null) {
                handler.removeCallbacks(finishTimeoutTask);
                finishTimeoutTask = null;
            }
            failWithCode(gatt, 10009);
            if (DebugConfig.debug){
                Log.e(TAG, "onCharacteristicChanged 蓝牙通知数据 length < 6");
            }
            return;
        }

        if (!PacketUtils.isChecksumValid(value)){
            if (finishTimeoutTask != null) {
                handler.removeCallbacks(finishTimeoutTask);
                finishTimeoutTask = null;
            }
            failWithCode(gatt, 10009);
            if (DebugConfig.debug){
                 Thread thread = new Thread(() -> {
                     logChecksumMismatch(value);
                 });
                thread.start();
            }
            return;
        }

        // Both kinds are handed to the pool, so the caller's onResult for codes 0 and 2 runs on a
        // pool thread.
        boolean isAckFrame = PacketUtils.isAckFrame(value);

        if (!isAckFrame) {
            executor.execute(() -> {
                processDataAsync(gatt, value);
            });
        } else {
            executor.execute(() -> {
                processAckAsync(gatt, value);
            });
        }
    }

    /**
     * 打印通知数据中给出的校验码和本地计算的校验码
     */
    public static void logChecksumMismatch(byte[] value) {
        // Checksum over everything except the last two bytes, which carry the received one, high
        // byte first. For ending bytes 0x12 0x34 the sum is 0x1200 + 0x34 = 4660; for 0xFF 0x10
        // the sign-extended high byte gives -256 + 16 = -240, and the short cast prints it as a
        // signed 16-bit value.
        int localChecksum = PacketUtils.computeChecksum(value, 0, value.length - 2);
        int respondedChecksum = 0;
        respondedChecksum += value[value.length - 2] << 8;
        respondedChecksum += value[value.length - 1] & 0xff;
        respondedChecksum = (short) respondedChecksum;
        Log.e(TAG, "onCharacteristicChanged 校验码 给出的: "
                + respondedChecksum + ", 计算的: " + localChecksum);
    }

    // ----------------------------------------
    // 异步处理入口
    // ----------------------------------------

    public final void processDataAsync(BluetoothGatt gatt, byte[] src) {
        handleDataReceived(gatt, src);
    }

    public final void processAckAsync(BluetoothGatt gatt, byte[] src) {
        handleWriteAck(gatt, src);
    }

    /**
     * 解析蓝牙通知的业务数据
     */
    public final void handleDataReceived(BluetoothGatt gatt, byte[] value) {
        // The frame is unwrapped, then decrypted, and a null result ends the session with 10009.
        byte[] unwrappedData = PacketUtils.unwrapPayload(value);
        unwrappedData = PacketUtils.decryptData(unwrappedData, false);
        if (unwrappedData == null){
            failWithCode(gatt, 10009);
            return;
        }

        // 去掉末尾的 0 字节
        int end = unwrappedData.length;
        // A buffer of eight bytes whose last three are zero leaves end at 5, so the string covers
        // bytes 0 to 4; an all-zero buffer gives an empty string.
        while (end > 0 && unwrappedData[end - 1] == 0) {
            end--;
        }
        // Decoded with the platform default charset.
        String data = new String(unwrappedData, 0, end);

        if (DebugConfig.debug){
            // Prints the buffer before the trailing zeros are cut.
            Log.e(TAG, "onCharacteristicChanged 蓝牙通知数据: " + new String(unwrappedData));
        }
        // The result has come, so the wait for it ends and the caller does not also get 10011.
        synchronized (lock) {
            if (finishTimeoutTask != null && handler != null) {
                handler.removeCallbacks(finishTimeoutTask);
                finishTimeoutTask = null;
            }
        }
        if (callback != null) {
            // Code 0 is the only result that carries data. It is sent while the session stays
            // open, until the caller stops it.
            callback.onResult(0, data);
        }
    }

    /**
     * Runs under the lock so a concurrent stop cannot clear packets or handler midway; the nested
     * writePacket and failWithCode take the same monitor again, which Java allows for the owning
     * thread.
     */
    public final void handleWriteAck(BluetoothGatt gatt, byte[] value) {
        synchronized (lock) {
            // A session ended meanwhile has no packets left to send.
            if (stopped) {
                return;
            }
            if (DebugConfig.debug){
                Log.e(TAG, "onCharacteristicChanged: 蓝牙通知数据ack");
            }

            if (PacketUtils.isValidAck(value)) {
                // With three chunks, an ack while packetIndex is 1 writes chunk 2, and an ack
                // while it is 2 means every chunk is acknowledged.
                if (packetIndex < packets.size() - 1) {
                    writePacket(packetIndex + 1);
                } else {
                    if (DebugConfig.debug){
                        Log.e(TAG, "一共 " + packets.size() + " 个包都发送完了");
                    }

                    // Starts the wait for the device's result; handleDataReceived cancels it, and
                    // if it fires first the session ends with 10011.
                    finishTimeoutTask = () -> handleNotifyTimeout();
                    handler.postDelayed(finishTimeoutTask, timeoutMillis);
                
                    if (callback != null) {
                        // Code 2 tells the caller that the whole payload was accepted.
                        callback.onResult(2, null);
                    }
                }
            } else {
                // The counter is shared with ack timeouts: one timeout followed by two invalid
                // acks on the same chunk brings it to 3 and ends with 10010.
                retryCount++;
                if (retryCount < writeRetryLimit) {
                    writePacket(packetIndex);
                } else {
                    failWithCode(gatt, 10010);
                    if (DebugConfig.debug){
                        Log.e(TAG, "onCharacteristicChanged 有返回，但几次ack都验证失败");
                    }
                }
            }
        }
    }

    // ----------------------------------------
    // 通用通知
    // ----------------------------------------

    public static void notifyBluetoothUnavailable(ConfigCallback callback) {
        if (callback != null) {
            callback.onResult(10002, null);
        }
    }

    public static void notifyBluetoothDisabled(ConfigCallback callback) {
        if (callback != null) {
            callback.onResult(10002, null);
        }
    }

    public static void notifyNoDevice(ConfigCallback callback) {
        if (callback != null) {
            callback.onResult(10013, null);
        }
    }

    public static void notifyInvalidPayload(ConfigCallback callback) {
        if (callback != null) {
            callback.onResult(10014, null);
        }
    }

    /**
     * Has no null check; failWithCode, its only caller here, passes a non-null callback.
     */
    public static void notifyError(ConfigCallback callback, int code) {
        callback.onResult(code, null);
    }

    public static void notifyResponseTimeout(ConfigCallback callback) {
        if (callback != null) {
            callback.onResult(10012, null);
        }
    }

    public static void notifyConnected(ConfigCallback callback) {
        if (callback == null) return;
        callback.onResult(1, null);
    }

    public static void notifyDisconnected(ConfigCallback callback) {
        if (callback == null) return;
        callback.onResult(10003, null);
    }

    /**
     * Scan session kept in static fields, with lock serializing start and stop. A timed scan stops
     * itself and hands the listener a snapshot of the results. A scan with duration 0 runs while
     * the registered Lifecycle is resumed and is read through getScanResultList.
     */
    public static class Scanner {

        public static final String TAG = "BLEScanner";
        /**
         * Adapter, callback, handler and result map are set in startScanInternal and cleared in
         * stopScanInternal, so the lifecycle observer and the getters check them for null.
         */
        public static BluetoothAdapter adapter;
        public static ScanCallback scanCallback;
        public static Handler handler;
        public static Runnable stopScanTask;
        public static final Object lock = new Object();

        public static ScanListener listener;
        public static boolean scanning;

        public static ConcurrentHashMap<String, ScanResult> scanResults;

        public static DefaultLifecycleObserver lifecycleObserver;

        /**
         * Held weakly so the scanner does not keep the owner alive; it must be set before a
         * duration-0 scan to have any effect.
         */
        public static WeakReference<Lifecycle> lifecycleOwnerRef;

        public static void setLifecycleOwner(WeakReference<Lifecycle> lifecycleOwner) {
            Scanner.lifecycleOwnerRef = lifecycleOwner;
        }

        /**
         * Returns 0 on start, 10001 without permissions, 10202 with location off, 10201 while
         * already scanning, or 10002 without a usable adapter.
         */
        public static int startScan(Context context, int scanDuration, ScanListener listener) {
            if (!checkScanPermissions(context)) {
                if (DebugConfig.debug){
                    Log.e(TAG, "蓝牙扫描权限不够");
                }
                return 10001;
            }
            if (!isLocationEnabled(context)) {
                if (DebugConfig.debug){
                    Log.e(TAG, "定位服务未开启");
                }
                return 10202;
            }

            synchronized (lock) {
                // The application context is passed on so the static fields do not hold an
                // activity.
                return startScanInternal(context.getApplicationContext(), scanDuration, listener);
            }
        }

        /**
         * 手动结束
         */
        public static void stopScan() {
            synchronized (lock) {
                stopScanInternal(false);
            }
        }

        public static void stopScanAndNotify() {
            synchronized (lock) {
                stopScanInternal(true);
            }
        }

        /**
         * Returns early when no scan runs, so a repeated stop or a stop after a failure does
         * nothing.
         */
        public static void stopScanInternal(boolean notify) {
            if (!scanning) {
                return;
            }

            scanning = false;
            handler.removeCallbacks(stopScanTask);
            stopScanTask = null;

            ScanCallback callback = scanCallback;
            // The platform scanner is stopped only while the adapter is on; the state is cleared
            // either way.
            if (adapter != null && adapter.isEnabled()) {
                BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
                scanner.stopScan(callback);
            }

            scanCallback = null;
            adapter = null;

            // The list is copied before the map is cleared, so the listener gets a list that later
            // scans do not touch.
            List<ScanResult> copy = new ArrayList<>(scanResults.values());
            scanResults = null;

            ScanListener currentListener = listener;
            listener = null;

            if (notify && currentListener != null) {
                // The listener is called on the main looper; stopScan passes false, so only the
                // timer path reports results.
                handler.post(() -> {
                    notifyScanListener(currentListener, copy);
                });
            }

            // Observer removal is posted to the main thread; both posts are made before handler is
            // cleared.
            if (lifecycleObserver != null && lifecycleOwnerRef != null && lifecycleOwnerRef.get() != null) {
                Handler currentHandler = handler;
                if (currentHandler != null) {
                    currentHandler.post(() -> {
                        removeLifecycleObserver();
                    });
                }
            }

            handler = null;
            if (DebugConfig.debug){
                Log.e(TAG, "停止蓝牙扫描");
            }
        }

        // ----------------------------------------
        // 初始化 + 启动扫描
        // ----------------------------------------

        public static int startScanInternal(Context context, int scanDuration, ScanListener listener) {
            if (scanning) {
                if (DebugConfig.debug){
                    Log.e(TAG, "正在扫描中！");
                }
                return 10201;
            }

            BluetoothManager manager = context.getSystemService(BluetoothManager.class);
            // Kept in the static field so stopScanInternal and the lifecycle observer can stop the
            // scan later.
            adapter = manager.getAdapter();

            if (adapter == null) {
                if (DebugConfig.debug){
                    Log.e(TAG, "当前设备不支持蓝牙！");
                }
                return 10002;
            }
            if (adapter.getState() != BluetoothAdapter.STATE_ON) {
                if (DebugConfig.debug){
                    Log.e(TAG, "蓝牙未开启");
                }
                return 10002;
            }

            // An empty filter and default settings match every advertising device.
            ScanFilter filter = new ScanFilter.Builder().build();
            ScanSettings settings = new ScanSettings.Builder().build();

            scanResults = new ConcurrentHashMap<>(10);

            scanCallback = new ScanCallback() {

                public final HashSet<BluetoothDevice> uniqueDevices = new HashSet<>(10);

                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                    for (ScanResult result : results) {
                        // Only devices advertising a non-empty name are kept, keyed by address, so
                        // a device seen again replaces its earlier entry with the newest result.
                        if (scanResults != null && !TextUtils.isEmpty(result.getScanRecord().getDeviceName())){
                            scanResults.put(result.getDevice().getAddress(), result);
                        }
                    }
                    if (DebugConfig.debug){
                        Log.e(TAG, "扫到一批: ");
                    }
                }

                @Override
                public void onScanFailed(int errorCode) {
                    // The listener is read before stopScan clears it, so the failure code still
                    // reaches the caller, with a null list.
                    ScanListener currentListener = listener;
                    Scanner.stopScan();
                    if (currentListener != null) {
                        currentListener.onScanFinished(errorCode, null);
                    }
                    switch (errorCode){
                        case SCAN_FAILED_ALREADY_STARTED:
                            if (DebugConfig.debug){
                                Log.e(TAG, "无法启动扫描，因为应用程序已启动具有相同设置的BLE扫描");
                            }
                            break;
                        case SCAN_FAILED_APPLICATION_REGISTRATION_FAILED:
                            if (DebugConfig.debug){
                                Log.e(TAG, "无法启动扫描，因为无法注册应用程序");
                            }
                            break;
                        case SCAN_FAILED_INTERNAL_ERROR:
                            if (DebugConfig.debug){
                                Log.e(TAG, "内部错误");
                            }
                            break;
                        case SCAN_FAILED_FEATURE_UNSUPPORTED:
                            if (DebugConfig.debug){
                                Log.e(TAG, "无法启动电源优化扫描，因为不支持此功能");
                            }
                            break;
                        case SCAN_FAILED_OUT_OF_HARDWARE_RESOURCES:
                            if (DebugConfig.debug){
                                Log.e(TAG, "无法启动扫描，因为硬件资源不足");
                            }
                            break;
                        case SCAN_FAILED_SCANNING_TOO_FREQUENTLY:
                            if (DebugConfig.debug){
                                Log.e(TAG, "扫描太频繁了");
                            }
                            break;
                    }
                }

                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    if(DebugConfig.debug){
                        Log.e(TAG, "扫到一个: " + result.getDevice().getName());
                    }
                    if (scanResults != null && !TextUtils.isEmpty(result.getScanRecord().getDeviceName())){
                        scanResults.put(result.getDevice().getAddress(), result);
                    }
                }
            };

            if (DebugConfig.debug){
                Log.e(TAG, "蓝牙扫描开始");
            }
            scanning = true;
            handler = new Handler(Looper.getMainLooper());

            // 时长为 0 时跟随生命周期扫描
            if (scanDuration == 0) {
                // No scan starts here; it starts when the observer sees onResume, which a
                // Lifecycle also sends to an observer added while already resumed.
                registerLifecycleObserver();
                return 0;
            }

            // Set only for timed scans, so a lifecycle-driven scan never calls a listener.
            Scanner.listener = listener;
            stopScanTask = () -> stopScanAndNotify();
            // Durations under 800 ms are raised to 800: 500 becomes 800, while 5000 stays 5000.
            scanDuration = scanDuration >= 800 ? scanDuration : 800;
            handler.postDelayed(stopScanTask, scanDuration);

            adapter.getBluetoothLeScanner().startScan(Collections.singletonList(filter), settings, scanCallback);

            return 0;
        }

        public static void registerLifecycleObserver() {
            // Registration is skipped when no owner was set or it has been collected.
            if (lifecycleOwnerRef == null || lifecycleOwnerRef.get() == null){
                return;
            }

            lifecycleObserver = new DefaultLifecycleObserver() {
                @Override
                public void onDestroy(@NonNull LifecycleOwner owner) {

                }

                // Pausing stops the platform scan and empties the map, so results gathered before
                // a pause are dropped.
                @Override
                public void onPause(@NonNull LifecycleOwner owner) {
                    if (getAdapter() == null){
                        return;
                    }

                    // 停止扫描
                    BluetoothLeScanner scanner = getAdapter().getBluetoothLeScanner();
                    scanner.stopScan(getScanCallback());

                    if (getScanResults() != null){
                        getScanResults().clear();
                    }
                }

                // Resuming restarts with the same callback; the null check covers a scan already
                // stopped through stopScan.
                @Override
                public void onResume(@NonNull LifecycleOwner owner) {
                    if (getAdapter() == null){
                        return;
                    }

                    ScanFilter filter = new ScanFilter.Builder().build();
                    ScanSettings settings = new ScanSettings.Builder().build();

                    // 启动扫描
                    getAdapter().getBluetoothLeScanner().startScan(Collections.singletonList(filter), settings, getScanCallback());
                }
            };

            // Observers are added and removed on the main thread, which androidx Lifecycle
            // requires, hence the posts through the main-looper handler.
            handler.post(() -> {
                addLifecycleObserver();
            });
        }

        public static void addLifecycleObserver() {
            lifecycleOwnerRef.get().addObserver(lifecycleObserver);
        }

        public static void removeLifecycleObserver() {
            lifecycleOwnerRef.get().removeObserver(lifecycleObserver);
        }

        /**
         * A snapshot of the current results, or null when no scan has been started or it has
         * stopped.
         */
        public static List<ScanResult> getScanResultList() {
            if (scanResults == null){
                return null;
            }
            return new ArrayList<>(scanResults.values());
        }

        public static ConcurrentHashMap getScanResults() {
            return scanResults;
        }

        public static boolean isScanning() {
            return scanning;
        }

        /**
         * On API 28 this needs BLUETOOTH, BLUETOOTH_ADMIN and either location permission; on API
         * 29 and 30 it needs BLUETOOTH, BLUETOOTH_ADMIN and fine location; from API 31 only
         * BLUETOOTH_SCAN and BLUETOOTH_CONNECT.
         */
        public static boolean checkScanPermissions(Context context) {
            int sdk = Build.VERSION.SDK_INT;

            /*
             * API 30 及以下需要 BLUETOOTH、BLUETOOTH_ADMIN 和定位权限，
             * API 31 起需要 BLUETOOTH_SCAN、BLUETOOTH_CONNECT
             */
            if (sdk <= Build.VERSION_CODES.R) {
                int btScan = PermissionChecker.checkSelfPermission(context, Manifest.permission.BLUETOOTH);
                int btAdmin = PermissionChecker.checkSelfPermission(context, Manifest.permission.BLUETOOTH_ADMIN);
                if (btScan != PackageManager.PERMISSION_GRANTED
                        || btAdmin != PackageManager.PERMISSION_GRANTED) {
                    if (DebugConfig.debug){
                        Log.e(TAG, "没有 BLUETOOTH 或 BLUETOOTH_ADMIN 权限");
                    }
                    return false;
                }
            }

            if (sdk <= Build.VERSION_CODES.P) {
                int fineLocation = PermissionChecker.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
                int coarseLocation = PermissionChecker.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
                if (fineLocation != PackageManager.PERMISSION_GRANTED
                        && coarseLocation != PackageManager.PERMISSION_GRANTED) {
                    if (DebugConfig.debug){
                        Log.e(TAG, "没有 ACCESS_FINE_LOCATION 或 ACCESS_COARSE_LOCATION 权限");
                    }
                    return false;
                }
            } else if (sdk <= Build.VERSION_CODES.R) {
                int fineLocation = PermissionChecker.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
                if (fineLocation != PackageManager.PERMISSION_GRANTED) {
                    if (DebugConfig.debug){
                        Log.e(TAG, "没有 ACCESS_FINE_LOCATION 权限");
                    }
                    return false;
                }
            } else {
                int scan = PermissionChecker.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN);
                int connect = PermissionChecker.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT);
                if (scan != PackageManager.PERMISSION_GRANTED || connect != PackageManager.PERMISSION_GRANTED) {
                    if (DebugConfig.debug){
                        Log.e(TAG, "没有 BLUETOOTH_SCAN 或 BLUETOOTH_CONNECT 权限");
                    }
                    return false;
                }
            }

            return true;
        }

        public static boolean isLocationEnabled(Context context) {
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // From API 28 the system-wide location switch decides; below it, only the GPS provider
            // counts, so network-only location reads as off.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return manager.isLocationEnabled();
            } else {
                return manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            }
        }

        public static BluetoothAdapter getAdapter() {
            return adapter;
        }

        public static ScanCallback getScanCallback() {
            return scanCallback;
        }

        /**
         * Result code 0 marks a scan that ended on its timer.
         */
        public static void notifyScanListener(ScanListener listener, List scanResults) {
            listener.onScanFinished(0, scanResults);
        }

        public interface ScanListener {
            /**
             * 0 扫描完成，其他值为 ScanCallback 的扫描失败错误码
             */
            void onScanFinished(int resultCode, List<ScanResult> scanResults);
        }
    }
}
