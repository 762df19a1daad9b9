package ce;

import java.util.UUID;

/**
 * The device's provisioning service, its write and notify characteristics, and the notify
 * characteristic's client configuration descriptor.
 */
public class BleUuids {
    /**
     * All four share the Bluetooth base UUID. Only the 16-bit value in the first group differs.
     */
    public static final UUID SERVICE_UUID = UUID.fromString("0000ffff-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE_UUID = UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY_UUID = UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb");
    /**
     * 0x2902 is the standard client characteristic configuration descriptor. Writing it switches
     * notifications on.
     */
    public static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
}
