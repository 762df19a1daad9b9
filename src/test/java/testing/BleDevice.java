package testing;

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

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import static org.robolectric.Shadows.shadowOf;

/** Plays a provisioning device: service 0000ffff with write ff01 and notify ff02. */
public class BleDevice {
    /**
     * Each connectWhenAsked adds these same two characteristic objects to a fresh service, so they
     * are shared by every connection.
     */
    public final BluetoothDevice device;
    public final BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(uuid("ff01"),
            BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
    public final BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(uuid("ff02"),
            BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
    public BluetoothGatt gatt;
    /**
     * How many of the device's gatts have been taken so far; the next connectWhenAsked takes the
     * one at this index.
     */
    private int connections;
    /** Writes the phone's stack has confirmed, when it answers like a phone. */
    public final AtomicInteger writes = new AtomicInteger();

    public BleDevice(Context context, String address, String name) {
        BluetoothAdapter adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        // 2902 is the standard Client Characteristic Configuration descriptor, which the phone
        // writes to turn notifications on.
        notify.addDescriptor(new BluetoothGattDescriptor(uuid("2902"), BluetoothGattDescriptor.PERMISSION_WRITE));
    }

    public static ShadowBluetoothLeScanner scanner(Context context) {
        return shadowOf(context.getSystemService(BluetoothManager.class).getAdapter().getBluetoothLeScanner());
    }

    /**
     * Expands a 16-bit id onto the Bluetooth base UUID, e.g. "ff01" gives
     * 0000ff01-0000-1000-8000-00805f9b34fb.
     */
    private static UUID uuid(String shortId) {
        return UUID.fromString("0000" + shortId + "-0000-1000-8000-00805f9b34fb");
    }

    /** Waits for the phone's next connectGatt, then offers the service and reports the connection. */
    public boolean connectWhenAsked(boolean answerLikeAPhone) throws InterruptedException {
        // True only once the phone has called connectGatt more times than were already taken;
        // false after Idle's 5-second default.
        if (!Idle.idleUntil(() -> shadowOf(device).getBluetoothGatts().size() > connections)) {
            return false;
        }
        // Post-increment: the first call takes gatt 0, a reconnect takes gatt 1, and so on.
        gatt = shadowOf(device).getBluetoothGatts().get(connections++);
        BluetoothGattService service = new BluetoothGattService(uuid("ffff"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        // The service is made discoverable and ff02 allowed to notify before the connection is
        // reported, since the app may discover services as soon as it hears of it.
        ShadowBluetoothGatt sg = Shadow.extract(gatt);
        sg.addDiscoverableService(service);
        sg.allowCharacteristicNotification(notify);
        // The wrapper goes in before STATE_CONNECTED, so even the first MTU answer is delayed.
        if (answerLikeAPhone) {
            answerLikeAPhone();
        }
        // Reported last, once everything the app may ask for at once is in place.
        connectionChange(BluetoothProfile.STATE_CONNECTED);
        return true;
    }

    /** The link to the latest connection comes up or goes down, with a success status. */
    public void connectionChange(int state) {
        ((ShadowBluetoothGatt) Shadow.extract(gatt)).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, state);
    }

    /**
     * Robolectric answers requestMtu and writes inside the call; a phone's stack answers them
     * afterwards, from its own thread. This delivers those two the way the phone does.
     */
    public void answerLikeAPhone() {
        // Acts on the gatt of the latest connectWhenAsked; call it again after each new
        // connection.
        ShadowBluetoothGatt sg = Shadow.extract(gatt);
        BluetoothGattCallback app = sg.getGattCallback();
        // Only the MTU and write answers are delayed; connection, discovery and notification
        // callbacks pass straight through on the caller's thread.
        sg.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
                later(() -> app.onMtuChanged(g, mtu, status));
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                // Counted when Robolectric confirms, so this count can be ahead of the app's
                // callback by up to 20 ms.
                writes.incrementAndGet();
                later(() -> app.onCharacteristicWrite(g, c, status));
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
                app.onCharacteristicChanged(g, c, value);
            }
        });
    }

    private static void later(Runnable callback) {
        new Thread(() -> {
            try {
                // About 20 ms later and on a new thread, so the answer never arrives inside the
                // app's own call; an interrupt drops it.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
            callback.run();
        }).start();
    }

    /** The latest packet or frame the phone wrote; the 2-byte write that turns notifications on is none. */
    public byte[] lastWritten() {
        byte[] written = ((ShadowBluetoothGatt) Shadow.extract(gatt)).getLatestWrittenBytes();
        // Any real packet of 2 bytes or fewer also reads as null.
        return written == null || written.length <= 2 ? null : written;
    }

    /** A notification from the device on ff02. */
    public void send(byte[] value) {
        // The value is also set on the characteristic, so an app reading getValue() sees the same
        // bytes.
        notify.setValue(value);
        ((ShadowBluetoothGatt) Shadow.extract(gatt)).getGattCallback().onCharacteristicChanged(gatt, notify, value);
    }
}
