package ce;

/**
 * Keeps the sequence counter that BLE frames are numbered from; reset() starts a round at 0.
 */
public class TaskManager {
    private static final TaskManager instance = new TaskManager();
    private int sequence = 0;

    public static TaskManager getInstance() {
        return instance;
    }

    public synchronized void reset() {
        sequence = 0;
    }

    public synchronized byte nextSequence() {
        // The cast wraps, so sequences repeat every 256 frames and 127 is followed by -128.
        return (byte) sequence++;
    }
}
