package he;

/**
 * Acknowledges the frame whose sequence it carries: [0][sequence].
 */
public class AckFrame extends Frame {
    public AckFrame(byte sequence) {
        // The parser builds it from bytes[1] and ignores any further bytes.
        super(TYPE_ACK, sequence);
    }
}
