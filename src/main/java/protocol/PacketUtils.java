package protocol;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Packets of the BLE provisioning protocol:
 * [type][index][count][payload length][payload...][checksum high][checksum low].
 * The checksum is the sum of all earlier bytes, as unsigned values, kept to 16 bits. An ack
 * carries one payload byte, its status, 0 when the packet was taken.
 */
public class PacketUtils {
    public static final byte TYPE_DATA = 0x01;
    public static final byte TYPE_ACK = 0x02;
    public static final int HEADER_SIZE = 4;
    /**
     * Header plus two checksum bytes: 6 bytes with no payload.
     */
    public static final int MIN_PACKET_SIZE = HEADER_SIZE + 2;

    /**
     * Cuts the payload into data packets of at most maxPacketSize bytes each.
     */
    public static List<byte[]> splitPackets(byte[] payload, int maxPacketSize) {
        // The length byte caps a payload at 255. For example, 230 gives 224 per packet, so 500
        // bytes make 224, 224 and 52.
        int chunk = Math.min(maxPacketSize - MIN_PACKET_SIZE, 0xff);
        // Ceiling division. An empty payload gives no packets. maxPacketSize must exceed 6, or the
        // chunk is zero or negative.
        int count = (payload.length + chunk - 1) / chunk;
        List<byte[]> packets = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            int from = i * chunk;
            packets.add(buildPacket(TYPE_DATA, i, count,
                    Arrays.copyOfRange(payload, from, Math.min(payload.length, from + chunk))));
        }
        return packets;
    }

    public static byte[] buildPacket(byte type, int index, int count, byte[] payload) {
        byte[] packet = new byte[MIN_PACKET_SIZE + payload.length];
        packet[0] = type;
        // Index and count are single bytes, so more than 255 packets would wrap.
        packet[1] = (byte) index;
        packet[2] = (byte) count;
        packet[3] = (byte) payload.length;
        System.arraycopy(payload, 0, packet, HEADER_SIZE, payload.length);
        int checksum = computeChecksum(packet, 0, packet.length - 2);
        // High byte first. Type 1, index 0, count 1, length 2 and payload ff ff sum to 514 =
        // 0x0202, sent as 02 02.
        packet[packet.length - 2] = (byte) (checksum >> 8);
        packet[packet.length - 1] = (byte) checksum;
        return packet;
    }

    public static int computeChecksum(byte[] data, int offset, int length) {
        int sum = 0;
        for (int i = offset; i < offset + length; i++) {
            // Masked, so 0xff adds 255 rather than -1.
            sum += data[i] & 0xff;
        }
        return sum & 0xffff;
    }

    public static boolean isChecksumValid(byte[] packet) {
        if (packet == null || packet.length < MIN_PACKET_SIZE) {
            return false;
        }
        int given = ((packet[packet.length - 2] & 0xff) << 8) | (packet[packet.length - 1] & 0xff);
        return given == computeChecksum(packet, 0, packet.length - 2);
    }

    public static boolean isAckFrame(byte[] packet) {
        // Reads byte 0 unchecked, so packet must hold at least one byte.
        return packet[0] == TYPE_ACK;
    }

    /**
     * An ack is valid when it is whole, its checksum holds and its status byte is 0.
     */
    public static boolean isValidAck(byte[] packet) {
        // The checksum test runs first and ensures six bytes before packet[0] and packet[3] are
        // read.
        return isChecksumValid(packet) && isAckFrame(packet)
                && packet[3] == 1 && packet.length == MIN_PACKET_SIZE + 1 && packet[HEADER_SIZE] == 0;
    }

    /**
     * The payload of a packet, as long as its length byte says, cut at the checksum.
     */
    public static byte[] unwrapPayload(byte[] packet) {
        // The smaller of the claimed length and the bytes before the checksum keeps a short packet
        // in bounds. max stops end falling before the start.
        int end = Math.min(HEADER_SIZE + (packet[3] & 0xff), packet.length - 2);
        return Arrays.copyOfRange(packet, HEADER_SIZE, Math.max(HEADER_SIZE, end));
    }

    /**
     * Gives plain data back as it is. This build carries no cipher, so an encrypted payload
     * cannot be read and gives null, which the caller reports as a bad packet.
     */
    public static byte[] decryptData(byte[] data, boolean encrypted) {
        if (data == null || encrypted) {
            return null;
        }
        return data;
    }
}
