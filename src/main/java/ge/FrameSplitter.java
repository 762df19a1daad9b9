package ge;

import ce.TaskManager;
import he.Frame;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Splits a message into data frames that fit the MTU of 247 that the task requests (244 bytes of
 * ATT payload), numbered from TaskManager's counter.
 */
public class FrameSplitter {
    /**
     * 244 is the MTU of 247 less the 3-byte ATT header.
     */
    public static final int FRAME_SIZE = 247 - 3;
    static final int HEADER_SIZE = 3;

    public static List<byte[]> split(String message) {
        byte[] data = message.getBytes(StandardCharsets.UTF_8);
        // 241 payload bytes per frame after the 3-byte frame header.
        int chunk = FRAME_SIZE - HEADER_SIZE;
        List<byte[]> frames = new ArrayList<>();
        int offset = 0;
        // do-while, so an empty message still yields one frame with only a header and flag 0.
        do {
            int end = Math.min(data.length, offset + chunk);
            byte[] frame = new byte[HEADER_SIZE + end - offset];
            frame[0] = Frame.TYPE_DATA;
            frame[1] = TaskManager.getInstance().nextSequence();
            // For example, 500 bytes make frames of 241, 241 and 18, flagged 1, 1, 0.
            frame[2] = (byte) (end < data.length ? 1 : 0);
            System.arraycopy(data, offset, frame, HEADER_SIZE, end - offset);
            frames.add(frame);
            offset = end;
        } while (offset < data.length);
        return frames;
    }
}
