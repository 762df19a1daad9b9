package manager;

/**
 * Keeps whether the phone is on its Wi-Fi: 1 connected, 0 not.
 */
public class WifiConnector {
    private static final WifiConnector instance = new WifiConnector();
    /**
     * volatile, so a write from the checker's thread is seen by other threads.
     */
    private volatile int status;

    public static WifiConnector getInstance() {
        return instance;
    }

    public void updateStatus(int status) {
        this.status = status;
    }
}
