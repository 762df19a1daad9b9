package he;

/**
 * A frame of the BLE link: byte 0 is its type (0 ack, 1 data), byte 1 its sequence.
 */
public class Frame {
    /**
     * FrameParser matches byte 0 against these two values. Any other value is not a frame.
     */
    public static final byte TYPE_ACK = 0;
    public static final byte TYPE_DATA = 1;

    private final byte type;
    private final byte sequence;

    public Frame(byte type, byte sequence) {
        this.type = type;
        this.sequence = sequence;
    }

    public byte getType() {
        return type;
    }

    public byte getSequence() {
        return sequence;
    }
}
