/*
 * Runs one DNS-SD discovery for the "_jalvonix._udp." service type through NsdManager and turns
 * the names of found and lost services into two maps, device id to address and device id to port,
 * which getDeviceInetAddress and getDevicePort read. A caller must first pass a Lifecycle to
 * setLifecycleOwner and then call switchDiscovery. Switching on only registers a lifecycle
 * observer, and that observer's onStart starts the platform discovery. onDiscoveryStarted creates
 * the scheduler on which every found or lost name is buffered and flushed one second after the
 * last event. The ResultCallback is one-shot: whichever start, stop or failure callback fires
 * first consumes it.
 */
package com.jalvonix.opensdk.openiot;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.text.TextUtils;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;

import androidx.collection.ArraySet;

import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import androidx.annotation.NonNull;

import config.DebugConfig;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

public class MDNSManager implements NsdManager.DiscoveryListener
{
    public static final String TAG = "MDNSManager";

    /**
     * Held weakly and shared by all instances; switchDiscovery does nothing while it is unset or
     * its Lifecycle has been collected.
     */
    public static WeakReference<Lifecycle> lifecycleOwner;

    /** 是否正在搜索设备 */
    public boolean running;

    /**
     * Fetched from the activity on the first switch, and set back to null when discovery is
     * switched off or the lifecycle is destroyed, so the next switch fetches it again.
     */
    public NsdManager nsdManager;

    /** 操作结果回调 */
    public ResultCallback callback;

    /**
     * Names waiting for the next flush; NSD callbacks add to them and the scheduler thread drains
     * them, so every access locks on the set itself.
     */
    public Set<String> foundServices;
    public Set<String> lostServices;

    /**
     * Keyed by the device id field of the service name; the flush tasks write these maps and
     * callers read them.
     */
    public Map<String, String> deviceAddresses;
    public Map<String, Integer> devicePorts;

    /**
     * Only the most recent flush is kept, so each new event can cancel the flush still waiting and
     * push it back.
     */
    public ScheduledFuture<?> foundTask;
    public ScheduledFuture<?> lostTask;
    /**
     * Single-threaded, so a found flush and a lost flush never run at the same time.
     */
    public ScheduledExecutorService executor;

    /**
     * Cleared in onDestroy, so a later getInstance builds a new manager with empty maps.
     */
    public static MDNSManager instance;

    /**
     * Gets errorCode 0 on success and 10001 on any start or stop failure; every call in this class
     * passes a null errorMessage.
     */
    public interface ResultCallback {

        void onResult(int errorCode, String errorMessage);
    }

    public DefaultLifecycleObserver lifecycleObserver = new DefaultLifecycleObserver()
    {
        @Override
        public void onStart(@NonNull LifecycleOwner owner)
        {
            // addObserver brings a new observer up to the lifecycle's current state, so when the
            // screen is already started this is also where discovery first begins, not only where
            // it resumes.
            if (running && nsdManager != null)
                nsdManager.discoverServices("_jalvonix._udp.", NsdManager.PROTOCOL_DNS_SD, MDNSManager.this);
        }

        @Override
        public void onStop(@NonNull LifecycleOwner owner)
        {
            if (running && nsdManager != null)
            {
                try
                {
                    nsdManager.stopServiceDiscovery(MDNSManager.this);
                }
                catch (Exception e)
                {
                    Log.w(TAG, "onStop: " + e);
                }
                // Scheduled flushes are dropped here, but their names stay buffered and are
                // applied by the first flush after discovery restarts on the next onStart.
                executor.shutdownNow();
            }
        }

        @Override
        public void onDestroy(@NonNull LifecycleOwner owner)
        {
            // Dropping the singleton means the next getInstance starts clean instead of reusing
            // this torn-down manager.
            lifecycleObserver = null;
            instance = null;
            if (executor != null && !executor.isShutdown())
                executor.shutdownNow();
            if (nsdManager == null)
                return;
            if (running)
            {
                try
                {
                    nsdManager.stopServiceDiscovery(MDNSManager.this);
                }
                catch (Exception e)
                {
                    Log.w(TAG, "onDestroy: " + e);
                }
            }
            nsdManager = null;
        }
    };

    public MDNSManager()
    {
        foundServices = new ArraySet<>(10);
        lostServices = new ArraySet<>(10);
        // Concurrent maps: the executor thread applies finds and losses while callers read.
        deviceAddresses = new ConcurrentHashMap<>(10);
        devicePorts = new ConcurrentHashMap<>(10);
    }

    public static synchronized MDNSManager getInstance()
    {
        if (instance == null)
            instance = new MDNSManager();
        return instance;
    }

    public static void setLifecycleOwner(WeakReference<Lifecycle> lifecycleOwner)
    {
        MDNSManager.lifecycleOwner = lifecycleOwner;
    }

    /**
     * Returns null for an unknown id, an empty stored address or a failed lookup; a literal IP
     * string is parsed without a DNS query.
     */
    public InetAddress getDeviceInetAddress(String deviceId)
    {
        if (!deviceAddresses.containsKey(deviceId))
            return null;
        try
        {
            String deviceAddress = deviceAddresses.get(deviceId);
            if (TextUtils.isEmpty(deviceAddress))
                return null;
            return InetAddress.getByName(deviceAddress);
        }
        catch (UnknownHostException e)
        {
            if (DebugConfig.debug)
                Log.e(TAG, "getDeviceInetAddress: ", e);
            return null;
        }
    }

    /**
     * Returns 0 for an unknown id, which no stored entry can hold because the flush only keeps
     * ports from 1 to 65535.
     */
    public int getDevicePort(String deviceId)
    {
        if (!devicePorts.containsKey(deviceId))
            return 0;
        return devicePorts.get(deviceId);
    }

    public final void applyFoundServices()
    {
        synchronized (foundServices)
        {
            for (String service : foundServices)
            {
                // 服务名以 _ 分隔：[1] 设备ID，[2] 地址，[3] 端口
                String[] params = service.split("_");
                if (params.length < 4)
                    continue;
                if (TextUtils.isEmpty(params[1]) || TextUtils.isEmpty(params[2]) || TextUtils.isEmpty(params[3]))
                    continue;
                int port;
                try
                {
                    port = Integer.parseInt(params[3]);
                }
                catch (NumberFormatException e)
                {
                    if (DebugConfig.debug)
                        Log.w(TAG, "applyFoundServices: " + e);
                    continue;
                }
                if (port < 1 || port > 65535)
                    continue;
                // A device id that is seen again overwrites its earlier address and port.
                deviceAddresses.put(params[1], params[2]);
                devicePorts.put(params[1], port);
            }
            // The set is cleared inside the lock, so a name added during the flush waits and is
            // applied by the next one.
            foundServices.clear();
        }
    }

    public final void applyLostServices()
    {
        synchronized (lostServices)
        {
            for (String service : lostServices)
            {
                // Only the field count is checked here; the entry is removed by device id whatever
                // address or port the lost name carried.
                String[] params = service.split("_");
                if (params.length < 4)
                    continue;
                deviceAddresses.remove(params[1]);
                devicePorts.remove(params[1]);
            }
            lostServices.clear();
        }
    }

    /**
     * Asking for the state already in effect returns without storing or calling the callback.
     * Switching on does not call discoverServices itself; the observer does that. Switching off
     * stops discovery directly, and onDiscoveryStopped reports the result.
     */
    public synchronized void switchDiscovery(AppCompatActivity activity, boolean turn, ResultCallback callback)
    {
        if (lifecycleOwner == null || lifecycleOwner.get() == null)
            return;
        if (running == turn)
            return;
        // Set before the platform confirms; onStartDiscoveryFailed puts it back to false.
        running = turn;
        this.callback = callback;
        if (nsdManager == null)
            nsdManager = activity.getSystemService(NsdManager.class);
        if (running)
            lifecycleOwner.get().addObserver(lifecycleObserver);
        else
        {
            lifecycleOwner.get().removeObserver(lifecycleObserver);
            try
            {
                // The platform throws when this listener is not registered, for example when
                // onStart never ran; that case is logged and the teardown continues.
                nsdManager.stopServiceDiscovery(this);
            }
            catch (Exception e)
            {
                Log.w(TAG, "switch: " + e);
            }
            // onDiscoveryStarted makes a new executor each time, so this one ends here.
            if (executor != null)
                executor.shutdownNow();
            // The stop above has already been issued, so the next switch on can fetch a fresh
            // manager.
            nsdManager = null;
        }
    }

    @Override
    public void onDiscoveryStarted(String serviceType)
    {
        // Taking the callback and clearing the field together means it fires at most once per
        // switch.
        ResultCallback callback = this.callback;
        this.callback = null;
        running = true;
        executor = Executors.newSingleThreadScheduledExecutor();
        if (callback != null)
            callback.onResult(0, null);
    }

    @Override
    public void onDiscoveryStopped(String serviceType)
    {
        ResultCallback callback = this.callback;
        this.callback = null;
        if (callback != null)
            callback.onResult(0, null);
    }

    @Override
    public void onServiceFound(NsdServiceInfo serviceInfo)
    {
        // cancel(false) lets a flush that is already running finish. Example: finds at 0.0 s, 0.4
        // s and 0.9 s give a single flush at about 1.9 s.
        if (foundTask != null && !foundTask.isCancelled())
            foundTask.cancel(false);
        synchronized (foundServices)
        {
            // Only the service name is kept, because the device id, address and port are all
            // parsed from it.
            foundServices.add(serviceInfo.getServiceName());
        }
        // 1 秒内的变化合并处理
        foundTask = executor.schedule(() -> applyFoundServices(), 1, TimeUnit.SECONDS);
    }

    @Override
    public void onServiceLost(NsdServiceInfo serviceInfo)
    {
        if (lostTask != null && !lostTask.isCancelled())
            lostTask.cancel(false);
        synchronized (lostServices)
        {
            lostServices.add(serviceInfo.getServiceName());
        }
        lostTask = executor.schedule(() -> applyLostServices(), 1, TimeUnit.SECONDS);
    }

    @Override
    public void onStartDiscoveryFailed(String serviceType, int errorCode)
    {
        ResultCallback callback = this.callback;
        this.callback = null;
        // With running false, the next switchDiscovery(true) is not rejected by the equal-state
        // check.
        running = false;
        if (callback != null)
            callback.onResult(10001, null);
    }

    @Override
    public void onStopDiscoveryFailed(String serviceType, int errorCode)
    {
        ResultCallback callback = this.callback;
        this.callback = null;
        // With running true, the caller can retry switchDiscovery(false).
        running = true;
        if (callback != null)
            callback.onResult(10001, null);
    }
}
