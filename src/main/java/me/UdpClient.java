/*
 * A UDP socket on a system-chosen local port sends to the fixed host and port. A daemon thread
 * started in the constructor reads the replies and passes them to the listener until close makes
 * receive fail.
 */
package me;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.Arrays;

/**
 * Sends datagrams to one host and port from a single socket, and hands each reply to the listener
 * on its own thread until closed.
 */
public class UdpClient {
    private final String host;
    private final int port;
    private final DatagramSocket socket;

    public UdpClient(String host, int port, UdpListener listener) {
        this.host = host;
        this.port = port;
        try {
            socket = new DatagramSocket();
        } catch (SocketException e) {
            // A socket that cannot be opened fails the constructor with an unchecked exception.
            throw new UncheckedIOException(e);
        }
        Thread receiver = new Thread(() -> {
            // The buffer is reused for every datagram, so each message is copied out at its
            // received length; longer datagrams are cut at 2048 bytes.
            byte[] buffer = new byte[2048];
            while (!socket.isClosed()) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(packet);
                } catch (IOException e) {
                    // close() makes the blocked receive throw, which ends the thread.
                    return;
                }
                listener.handleMessage(Arrays.copyOf(packet.getData(), packet.getLength()));
            }
        }, "UdpClient-" + host + ":" + port);
        receiver.setDaemon(true);
        receiver.start();
    }

    public void send(byte[] data) throws IOException {
        // The host name is resolved again on every send.
        socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(host), port));
    }

    public void close() {
        socket.close();
    }
}
