/*
 * Tests the configDeviceAp action, which sends a settings message to a device by one of two paths.
 * On the first, the phone joins the device's access point and sends the message over UDP; on the
 * second, it sends the message over BLE, split into acknowledged frames. A daemon thread acting as
 * the device listens on loopback port 3333, records one datagram and answers with REPLY. The BLE
 * tests drive the device by hand through the BleDevice helper, acking each frame by its sequence
 * byte, and they store the device so its address takes the BLE path. The last test checks the
 * frame splitter and parser directly.
 */
package cs.boantong.iotsdk.device;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;
import android.net.ConnectivityManager;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowNetwork;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import ce.BleUuids;

import ge.FrameParser;
import ge.FrameSplitter;
import he.AckFrame;
import he.DataFrame;
import he.Frame;
import testing.BleDevice;
import testing.CordovaHost;

import static cs.boantong.iotsdk.device.IotDevicePluginTest.message;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.Idle.idleUntil;

@RunWith(RobolectricTestRunner.class)
public class ConfigDeviceApTaskTest {
    /**
     * The reply the fake device sends on either path; its params.code is 0.
     */
    private static final String REPLY = "{\"params\":{\"code\":0}}";
    private CordovaHost host;
    private DatagramSocket device;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();

    @Before
    public void setUp() throws Exception {
        // Points the task's gateway at loopback, where the fake device's socket listens.
        System.setProperty("device.gateway", "127.0.0.1");
        host = new CordovaHost(new IotDevicePlugin());
        device = new DatagramSocket(3333, InetAddress.getLoopbackAddress());
        Thread deviceThread = new Thread(() -> {
            byte[] buffer = new byte[2048];
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                device.receive(packet);
                received.write(packet.getData(), 0, packet.getLength());
                byte[] reply = REPLY.getBytes(StandardCharsets.UTF_8);
                device.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
            } catch (Exception closed) {
                // the test is over
            }
        });
        // As a daemon, the thread never holds the test JVM open; closing the socket in tearDown
        // makes receive throw and ends the thread.
        deviceThread.setDaemon(true);
        deviceThread.start();
    }

    @After
    public void tearDown() {
        device.close();
        System.clearProperty("device.gateway");
        DeviceTask.instance = null;
        // The stored BLE device list is shared, so it is removed along with the singleton to keep
        // BLE tests from sending the access-point tests down the BLE path.
        DeviceTask.removeStorage(DeviceTask.StorageKey_bleDevice);
    }

    /** The phone joins the device's AP; the device answers the message by UDP. */
    private void apPathAnswers(String ssid, String bleaddr, String message) throws Exception {
        CordovaHost.Callback callback = host.execute("configDeviceAp", new JSONObject()
                .put("ssid", ssid).put("bleaddr", bleaddr).put("message", message).toString());
        ConnectivityManager cm = host.activity.getSystemService(ConnectivityManager.class);
        // The task asks ConnectivityManager for a network; the test waits for that callback and
        // then reports a shadow network as available, which lets the UDP send go ahead.
        assertTrue(idleUntil(() -> !shadowOf(cm).getNetworkCallbacks().isEmpty()));
        shadowOf(cm).getNetworkCallbacks().iterator().next().onAvailable(ShadowNetwork.newInstance(42));
        assertTrue(idleUntil(5000, () -> !callback.results.isEmpty()));
        // The datagram must be exactly the message string, with no framing around it.
        assertEquals(message, received.toString(StandardCharsets.UTF_8.name()));
        assertEquals(PluginResult.Status.OK.ordinal(), callback.last().getStatus());
        assertEquals(0, message(callback.last()).getJSONObject("params").getInt("code"));
    }

    @Test
    public void sendsTheSettingsThroughTheDeviceAp() throws Exception {
        apPathAnswers("axy_1", null, "{\"ssid\":\"HomeNet\",\"pwd\":\"secret88\"}");
    }

    @Test
    public void aBleAddressNoScanStoredFallsBackToTheAp() throws Exception {
        apPathAnswers("axy_9", "AA:BB:CC:DD:EE:09", "{\"ssid\":\"HomeNet\"}");
    }

    @Test
    public void sendsTheSettingsOverBleFrameByFrame() throws Exception {
        BleDevice ble = new BleDevice(host.activity, "AA:BB:CC:DD:EE:02", "axy_2");
        DeviceTask.setStorage(DeviceTask.StorageKey_bleDevice, Arrays.asList(ble.device));
        // The 600 filler characters push the message past one frame, so it has to span several
        // frames.
        char[] filler = new char[600];
        Arrays.fill(filler, 'x');
        String message = "{\"ssid\":\"HomeNet\",\"pwd\":\"" + new String(filler) + "\"}";
        CordovaHost.Callback callback = host.execute("configDeviceAp", new JSONObject()
                .put("ssid", "axy_2").put("bleaddr", "AA:BB:CC:DD:EE:02").put("message", message).toString());
        ConfigDeviceApTask task = (ConfigDeviceApTask) DeviceTask.getInstance();
        assertTrue(ble.connectWhenAsked(true));

        Map<Byte, byte[]> frames = new LinkedHashMap<>();
        boolean wrongAckSent = false;
        long end = System.currentTimeMillis() + 15000;
        // Polls every 5 ms, for at most 15 s, until waitingMessageType turns 1; a frame is
        // answered only while the task waits on type 0 and the last written frame's sequence byte
        // equals waitingSeqNumber.
        while (task.waitingMessageType != 1 && System.currentTimeMillis() < end) {
            byte[] frame = ble.lastWritten();
            if (task.waitingMessageType == 0 && frame != null && task.waitingSeqNumber == frame[1]) {
                if (!wrongAckSent) {
                    wrongAckSent = true;
                    int writes = ble.writes.get();
                    // The first frame gets an ack carrying its sequence plus 7; the task must
                    // write again within 2.5 s, and continue skips recording so the resent frame
                    // is acked on a later pass.
                    ble.send(new byte[]{Frame.TYPE_ACK, (byte) (frame[1] + 7)});
                    assertTrue("a frame acked with a wrong sequence is sent again",
                            idleUntil(2500, () -> ble.writes.get() > writes));
                    continue;
                }
                DataFrame data = (DataFrame) FrameParser.parse(frame);
                // The map is keyed by sequence byte and keeps insertion order, so a frame written
                // twice is stored once and the payloads join in sending order.
                frames.put(frame[1], data.getPayload());
                ble.send(new byte[]{Frame.TYPE_ACK, frame[1]});
            }
            Thread.sleep(5);
        }
        assertTrue(frames.size() >= 2);
        // The client config descriptor on the notify characteristic must hold the
        // enable-notification value.
        assertArrayEquals("notifications are switched on", BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
                ble.notify.getDescriptor(BleUuids.CLIENT_CONFIG_UUID).getValue());
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        for (byte[] payload : frames.values()) {
            joined.write(payload);
        }
        assertEquals(message, joined.toString(StandardCharsets.UTF_8.name()));

        byte[] reply = REPLY.getBytes(StandardCharsets.UTF_8);
        // Builds a single data frame: byte 0 is the type, and bytes 1 and 2 (sequence and
        // more-frames flag) stay 0, marking it as the last frame; the JSON starts at byte 3.
        byte[] dataFrame = new byte[reply.length + 3];
        dataFrame[0] = Frame.TYPE_DATA;
        System.arraycopy(reply, 0, dataFrame, 3, reply.length);
        ble.send(dataFrame);
        assertTrue(idleUntil(() -> !callback.results.isEmpty()));
        assertEquals(PluginResult.Status.OK.ordinal(), callback.last().getStatus());
        // The BLE path reports code 4 to the caller, not the 0 found in the device's reply.
        assertEquals(4, message(callback.last()).getJSONObject("params").getInt("code"));
    }

    @Test
    public void closingABleAttemptStillConnectingEndsIt() throws Exception {
        BleDevice ble = new BleDevice(host.activity, "AA:BB:CC:DD:EE:02", "axy_2");
        DeviceTask.setStorage(DeviceTask.StorageKey_bleDevice, Arrays.asList(ble.device));
        host.execute("configDeviceAp", new JSONObject()
                .put("ssid", "axy_2").put("bleaddr", "AA:BB:CC:DD:EE:02").put("message", "{}").toString());
        DeviceTask task = DeviceTask.getInstance();
        assertTrue(idleUntil(() -> !shadowOf(ble.device).getBluetoothGatts().isEmpty()));
        // The short pause lets close land while the connection attempt is still pending; the
        // task's future must then finish within 5 s with its GATT closed.
        Thread.sleep(200);
        task.close();
        task.future.get(5, TimeUnit.SECONDS);
        BluetoothGatt gatt = shadowOf(ble.device).getBluetoothGatts().get(0);
        assertTrue("the connection is closed", ((ShadowBluetoothGatt) Shadow.extract(gatt)).isClosed());
    }

    @Test
    public void framesFitTheMtuAndParseBack() {
        char[] text = new char[500];
        Arrays.fill(text, 'a');
        java.util.List<byte[]> frames = FrameSplitter.split(new String(text));
        // 500 characters split into three frames of at most 244 bytes each.
        assertEquals(3, frames.size());
        for (int i = 0; i < frames.size(); i++) {
            byte[] frame = frames.get(i);
            assertTrue(frame.length <= 244);
            DataFrame data = (DataFrame) FrameParser.parse(frame);
            // Sequences rise by one from the first frame, and byte 2 is 1 on every frame except
            // the last.
            assertEquals(frames.get(0)[1] + i, data.getSequence());
            assertEquals(i < 2 ? 1 : 0, frame[2]);
        }
        // Parser rules: type 0 with a sequence byte is an ack, and type 1 with a three-byte header
        // is data, which may have an empty payload. A lone byte, the unknown type 7 or null each
        // yield null.
        assertEquals(5, ((AckFrame) FrameParser.parse(new byte[]{0, 5})).getSequence());
        assertNull(FrameParser.parse(new byte[]{0}));
        assertNull(FrameParser.parse(new byte[]{7, 1, 0}));
        assertNull(FrameParser.parse(null));
        assertArrayEquals(new byte[0], ((DataFrame) FrameParser.parse(new byte[]{1, 2, 0})).getPayload());
    }
}
