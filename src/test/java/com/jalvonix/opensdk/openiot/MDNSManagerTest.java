/*
 * Drives the mDNS discovery manager against Robolectric's NsdManager shadow by feeding found and
 * lost services straight into its registered discovery listener. Each service name carries a
 * device name, an IP address and a port, separated by underscores. The test reads the device table
 * back through the address and port lookups after a pause, because entries land later than the
 * listener call. It also checks that the screen's stop and start end and resume discovery, and
 * that switching discovery off restores the lifecycle observer count.
 */
package com.jalvonix.opensdk.openiot;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.LifecycleRegistry;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNsdManager;

import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class MDNSManagerTest {
    /**
     * Both the fake services and the shadow's listener lookup use this type, so the two must match
     * for getDiscoveryListeners to find the manager's listener.
     */
    private static final String TYPE = "_jalvonix._udp.";

    @After
    public void tearDown() {
        // Clears the shared singleton so the next test builds a new manager with a fresh lifecycle
        // owner.
        MDNSManager.instance = null;
    }

    private static NsdServiceInfo service(String name) {
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName(name);
        info.setServiceType(TYPE);
        return info;
    }

    @Test
    public void discoveredServicesFillTheDeviceTable() throws Exception {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class).setup();
        AppCompatActivity activity = controller.get();
        // Baseline observer count, compared at the end to show that switching discovery off
        // removes whatever observer the manager added.
        int observers = ((LifecycleRegistry) activity.getLifecycle()).getObserverCount();
        ShadowNsdManager nsd = Shadow.extract(activity.getSystemService(NsdManager.class));
        List<Integer> codes = new ArrayList<>();
        MDNSManager.setLifecycleOwner(new WeakReference<>(activity.getLifecycle()));
        MDNSManager manager = MDNSManager.getInstance();
        manager.switchDiscovery(activity, true, (code, message) -> codes.add(code));
        assertEquals(1, nsd.getDiscoveryListeners(TYPE).size());
        assertEquals(List.of(0), codes);

        NsdManager.DiscoveryListener listener = nsd.getDiscoveryListeners(TYPE).get(0);
        listener.onServiceFound(service("_dev1_127.0.0.1_8080"));
        listener.onServiceFound(service("_dev2_127.0.0.2_port"));
        // The table is still empty right after onServiceFound; the 1.5 s sleep gives the manager
        // time to add the entry.
        assertNull(manager.getDeviceInetAddress("dev1"));
        Thread.sleep(1500);
        assertEquals(InetAddress.getByName("127.0.0.1"), manager.getDeviceInetAddress("dev1"));
        assertEquals(8080, manager.getDevicePort("dev1"));
        // The second service's port part is not a number, so no entry is made for it.
        assertNull(manager.getDeviceInetAddress("dev2"));

        listener.onServiceLost(service("_dev1_127.0.0.1_8080"));
        Thread.sleep(1500);
        assertNull(manager.getDeviceInetAddress("dev1"));
        // A removed or unknown device reads back as port 0.
        assertEquals(0, manager.getDevicePort("dev1"));

        // the screen stops and starts again: discovery resumes and keeps filling the table
        controller.pause().stop();
        // Stopping the screen unregisters the listener, so the shadow holds none at all for this
        // type.
        assertNull(nsd.getDiscoveryListeners(TYPE));
        controller.start();
        assertEquals(1, nsd.getDiscoveryListeners(TYPE).size());
        nsd.getDiscoveryListeners(TYPE).get(0).onServiceFound(service("_dev3_127.0.0.3_9090"));
        Thread.sleep(1500);
        assertEquals(9090, manager.getDevicePort("dev3"));

        manager.switchDiscovery(activity, false, null);
        assertNull(nsd.getDiscoveryListeners(TYPE));
        assertEquals(observers, ((LifecycleRegistry) activity.getLifecycle()).getObserverCount());
    }
}
