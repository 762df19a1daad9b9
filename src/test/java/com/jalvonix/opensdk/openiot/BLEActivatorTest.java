/*
 * Robolectric tests for BLEActivator's provisioning session and its scanner. They drive a
 * simulated BleDevice that records writes and can send notifications, and they also check
 * PacketUtils' framing directly. Each session result reaches the callback as the text code:data in
 * a queue that next() polls. The tests expect 1 on connect, 2 once every packet is acked, 0 with
 * the device's reply, and a numbered code on each error path.
 */
package com.jalvonix.opensdk.openiot;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import protocol.ConfigCallback;
import protocol.PacketUtils;
import testing.BleDevice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.Idle.idleUntil;

@RunWith(RobolectricTestRunner.class)
public class BLEActivatorTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final BlockingQueue<String> results = new LinkedBlockingQueue<>();
    /**
     * Null data turns into the text null, so a result without data reads e.g. 1:null.
     */
    private final ConfigCallback callback = (code, data) -> results.add(code + ":" + data);
    private BleDevice ble;

    @Before
    public void setUp() {
        ble = new BleDevice(app, "AA:BB:CC:DD:EE:03", "axy_3");
        // Scan and connect permissions and the location setting start switched on, so a test that
        // needs a refusal turns them off itself.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(true);
    }

    @After
    public void tearDown() {
        // The Scanner is static, so a scan left running would be refused with 10201 in the next
        // test.
        BLEActivator.Scanner.stopScan();
    }

    private String next() throws InterruptedException {
        // Gives null after three seconds without a result, which then fails the equality checks.
        return results.poll(3, TimeUnit.SECONDS);
    }

    @Test
    public void configuresTheNetworkPacketByPacket() throws Exception {
        byte[] payload = new byte[300];
        Arrays.fill(payload, (byte) 'p');
        BLEActivator activator = new BLEActivator();
        activator.configureNetwork(app, ble.device, payload, 5000, callback);
        assertTrue(ble.connectWhenAsked(false));
        assertEquals("1:null", next());

        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        while (results.isEmpty()) {
            // Waits for a fresh write: the activator has cleared ackReceived and the last write
            // carries the index it is sending now, or else a result has arrived.
            assertTrue(idleUntil(() -> !activator.ackReceived && ble.lastWritten() != null
                    && ble.lastWritten()[1] == activator.packetIndex || !results.isEmpty()));
            if (!results.isEmpty()) {
                break;
            }
            byte[] packet = ble.lastWritten();
            // Every packet must fit in 230 bytes and carry a valid checksum.
            assertTrue(packet.length <= 230 && PacketUtils.isChecksumValid(packet));
            sent.write(PacketUtils.unwrapPayload(packet));
            // The ack echoes the packet's index and count with status 0, meaning the packet was
            // taken.
            ble.send(PacketUtils.buildPacket(PacketUtils.TYPE_ACK, packet[1], packet[2], new byte[]{0}));
            Thread.sleep(50);
        }
        assertEquals("2:null", next());
        // The notify characteristic's descriptor must hold the enable value once the packets have
        // gone through.
        assertArrayEquals("notifications are switched on", BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
                ble.notify.getDescriptor(UUID.fromString(BLEActivator.CLIENT_CONFIG_DESCRIPTOR_UUID)).getValue());
        // The 300 payload bytes must arrive whole and in order across all packets.
        assertArrayEquals(payload, sent.toByteArray());

        // The reply is padded with zero bytes, and the expected text OK shows they are dropped.
        ble.send(PacketUtils.buildPacket(PacketUtils.TYPE_DATA, 0, 1, "OK\0\0\0".getBytes(StandardCharsets.UTF_8)));
        assertEquals("0:OK", next());
        // After idling for the 5000 ms passed to configureNetwork, the test expects no further
        // result after the reply.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        assertNull("no timeout after the result", results.poll(500, TimeUnit.MILLISECONDS));
        activator.stopConfigNetwork();
    }

    @Test
    public void refusesAndEndsOnItsErrorPaths() throws Exception {
        BLEActivator activator = new BLEActivator();
        activator.configureNetwork(app, ble.device, new byte[]{1, 2, 3}, 5000, callback);
        // Kept to show that a refused second start does not replace the running session's pool.
        ExecutorService sessionPool = activator.executor;
        activator.configureNetwork(app, ble.device, new byte[]{1, 2, 3}, 5000, callback);
        // The refusal comes while the first session has not even connected yet.
        assertEquals("10012:null", next());
        assertSame("the running session keeps its pool", sessionPool, activator.executor);
        assertTrue(ble.connectWhenAsked(false));
        assertEquals("1:null", next());
        assertTrue(idleUntil(() -> ble.lastWritten() != null));
        byte[] badChecksum = PacketUtils.buildPacket(PacketUtils.TYPE_ACK, 0, 1, new byte[]{0});
        // Bumping the low checksum byte makes the ack's checksum fail.
        badChecksum[badChecksum.length - 1]++;
        ble.send(badChecksum);
        assertEquals("10009:null", next());

        BLEActivator refused = new BLEActivator();
        // A null device is refused, yet the activator still has a pool, already shut down.
        refused.configureNetwork(app, null, new byte[]{1}, 5000, callback);
        assertEquals("10013:null", next());
        assertTrue("a refused start leaves no pool running", refused.executor.isShutdown());
        new BLEActivator().configureNetwork(app, ble.device, new byte[0], 5000, callback);
        assertEquals("10014:null", next());
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(false);
        new BLEActivator().configureNetwork(app, ble.device, new byte[]{1}, 5000, callback);
        assertEquals("10002:null", next());
    }

    @Test
    public void eachSessionEndsCleanlyAndTheNextStartsAfresh() throws Exception {
        BLEActivator activator = new BLEActivator();
        // An ack with status 1, a refused packet, reused for every refusal below.
        byte[] refusedAck = PacketUtils.buildPacket(PacketUtils.TYPE_ACK, 0, 1, new byte[]{1});
        activator.configureNetwork(app, ble.device, new byte[]{1, 2, 3}, 5000, callback);
        assertTrue(ble.connectWhenAsked(false));
        assertEquals("1:null", next());
        assertTrue(idleUntil(() -> ble.lastWritten() != null));
        // A disconnect while a packet waits for its ack ends the session.
        ble.connectionChange(BluetoothProfile.STATE_DISCONNECTED);
        assertEquals("10003:null", next());

        // The same activator starts again at once after each ended session.
        activator.configureNetwork(app, ble.device, new byte[]{1, 2, 3}, 5000, callback);
        assertTrue(ble.connectWhenAsked(false));
        assertEquals("1:null", next());
        assertTrue(idleUntil(() -> ble.lastWritten() != null));
        // Three refusals in a row end the session.
        for (int i = 0; i < 3; i++) {
            ble.send(refusedAck);
        }
        assertEquals("10010:null", next());

        activator.configureNetwork(app, ble.device, new byte[]{1, 2, 3}, 5000, callback);
        assertTrue(ble.connectWhenAsked(true));
        assertEquals("1:null", next());
        assertTrue(idleUntil(() -> ble.writes.get() == 1));
        // One refusal on its own makes the activator write the packet a second time.
        ble.send(refusedAck);
        assertTrue("a refused packet is sent again", idleUntil(() -> ble.writes.get() == 2));
        activator.stopConfigNetwork();
    }

    @Test
    public void packetsCarryAChecksumHighByteFirst() {
        byte[] payload = new byte[500];
        // With 230 bytes of room, each packet keeps 6 for header and checksum, so 224 payload
        // bytes fit, and 500 bytes need (500 + 223) / 224 = 3 packets.
        List<byte[]> packets = PacketUtils.splitPackets(payload, 230);
        assertEquals(3, packets.size());
        byte[] packet = PacketUtils.buildPacket(PacketUtils.TYPE_DATA, 0, 1, new byte[]{(byte) 0xff, (byte) 0xff});
        // The packet is type 1, index 0, count 1, length 2, then ff ff, so the sum is 514: high
        // byte 2 and low byte 2.
        int sum = 1 + 1 + 2 + 0xff + 0xff;
        assertEquals(sum >> 8, packet[packet.length - 2]);
        assertEquals(sum & 0xff, packet[packet.length - 1] & 0xff);
        // Five bytes are one short of the smallest packet.
        assertFalse(PacketUtils.isChecksumValid(new byte[]{0, 0, 0, 0, 0}));
        assertFalse(PacketUtils.isAckFrame(packet));
        assertTrue(PacketUtils.isValidAck(PacketUtils.buildPacket(PacketUtils.TYPE_ACK, 0, 1, new byte[]{0})));
        assertFalse(PacketUtils.isValidAck(PacketUtils.buildPacket(PacketUtils.TYPE_ACK, 0, 1, new byte[]{1})));
        assertNull(PacketUtils.decryptData(new byte[]{1}, true));
    }

    private static ScanResult seen(BleDevice device, byte[] record) {
        // Wraps a raw advertising record as a scan result for the device, with a fixed signal
        // strength of -50.
        return new ScanResult(device.device, ScanRecord.parseFromBytes(record), -50, 0);
    }

    @Test
    public void scansForNamedDevicesForTheGivenTime() throws Exception {
        BleDevice unnamed = new BleDevice(app, "AA:BB:CC:DD:EE:04", null);
        byte[] name = "axy_3".getBytes(StandardCharsets.UTF_8);
        // An advertising field is a length byte counting the type byte and the data, then the
        // type, then the name: axy_3 gives length 6 in a 7-byte record.
        byte[] named = new byte[name.length + 2];
        named[0] = (byte) (name.length + 1);
        named[1] = 0x09;
        System.arraycopy(name, 0, named, 2, name.length);
        BleDevice.scanner(app).addScanResult(seen(ble, named));
        // The second device advertises no name, so the scan is expected to leave it out.
        BleDevice.scanner(app).addScanResult(seen(unnamed, new byte[]{2, 0x01, 0x06}));
        List<List<ScanResult>> finished = new java.util.ArrayList<>();
        assertEquals(0, BLEActivator.Scanner.startScan(app, 1000, (code, found) -> {
            assertEquals(0, code);
            finished.add(found);
        }));
        // A second scan while the first one runs is refused and never calls its callback.
        assertEquals(10201, BLEActivator.Scanner.startScan(app, 1000, (code, found) -> { }));
        // Idling past the 1000 ms scan time lets the scan end, and the extra idle drains tasks
        // still queued on the main looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, finished.size());
        assertEquals(1, finished.get(0).size());
        assertEquals(ble.device, finished.get(0).get(0).getDevice());
    }

    @Test
    public void refusesToScanWithoutWhatItNeeds() {
        // Each refusal below is added on top of the earlier ones, so the answers show the order of
        // checks: missing permission wins over location off, and location off wins over the
        // adapter being off.
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(false);
        assertEquals(10002, BLEActivator.Scanner.startScan(app, 1000, (code, found) -> { }));
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(false);
        assertEquals(10202, BLEActivator.Scanner.startScan(app, 1000, (code, found) -> { }));
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN);
        assertEquals(10001, BLEActivator.Scanner.startScan(app, 1000, (code, found) -> { }));
    }
}
