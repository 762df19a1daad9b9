package protocol;

/**
 * Result of a BLE provisioning session: 1 connected, 2 all packets acked, 0 with the device's
 * reply, other codes are errors.
 */
public interface ConfigCallback {
    /**
     * In the tests, every code but 0 arrives with null data.
     */
    void onResult(int code, String data);
}
