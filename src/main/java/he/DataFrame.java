package he;

/**
 * Carries a piece of a message: [1][sequence][1 if more frames follow, else 0][payload...].
 */
public class DataFrame extends Frame {
    private final boolean more;
    private final byte[] payload;

    public DataFrame(byte sequence, boolean more, byte[] payload) {
        super(TYPE_DATA, sequence);
        this.more = more;
        this.payload = payload;
    }

    public boolean hasMore() {
        return more;
    }

    public byte[] getPayload() {
        return payload;
    }
}
