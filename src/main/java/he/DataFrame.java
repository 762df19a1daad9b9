package he;

/**
 * Carries a piece of a message: [1][sequence][1 if more frames follow, else 0][payload...].
 */
public class DataFrame extends Frame {
    private final byte[] payload;

    public DataFrame(byte sequence, byte[] payload) {
        super(TYPE_DATA, sequence);
        // Keeps the array as given. FrameParser hands over its own copy.
        this.payload = payload;
    }

    public byte[] getPayload() {
        return payload;
    }
}
