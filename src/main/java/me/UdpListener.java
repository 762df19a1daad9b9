package me;

/**
 * Receives each reply datagram of a UdpClient.
 */
public interface UdpListener {
    /**
     * Called on the client's receiver thread with a fresh array sized to the datagram.
     */
    void handleMessage(byte[] message);
}
