package ge;

import he.AckFrame;
import he.DataFrame;
import he.Frame;

import java.util.Arrays;

/**
 * Reads a frame of the BLE link; gives null for what is not a frame.
 */
public class FrameParser {
    public static Frame parse(byte[] bytes) {
        // An ack needs two bytes. A data frame also needs its third header byte.
        if (bytes == null || bytes.length < 2) {
            return null;
        }
        if (bytes[0] == Frame.TYPE_ACK) {
            return new AckFrame(bytes[1]);
        }
        // A data frame of exactly three bytes gives an empty payload. Any other type byte gives
        // null.
        if (bytes[0] == Frame.TYPE_DATA && bytes.length >= FrameSplitter.HEADER_SIZE) {
            return new DataFrame(bytes[1],
                    Arrays.copyOfRange(bytes, FrameSplitter.HEADER_SIZE, bytes.length));
        }
        return null;
    }
}
