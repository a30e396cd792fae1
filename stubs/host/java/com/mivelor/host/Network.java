/*
 * Stand-in for the network between the phones, as a run sets it. With -Dhost.udp=off no UDP gets
 * through: every datagram the phone sends is dropped and none arrives (STUN and hole punching find
 * no way). Without it datagrams go as they are. It is the JVM's DatagramSocket implementation
 * (installed by PhoneHost when the run sets the condition), over a datagram channel's socket.
 * The WebRTC engine meets the same conditions in the org.webrtc stand-in (stubs/java):
 * -Dhost.udp=off leaves it TCP, -Dhost.webrtc=off no path at all.
 */
package com.mivelor.host;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.DatagramSocketImpl;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.channels.DatagramChannel;

@SuppressWarnings("deprecation")
class Network extends DatagramSocketImpl {

    private DatagramSocket socket;

    static boolean udpOff() {
        return "off".equals(System.getProperty("host.udp"));
    }

    /** Once per JVM; the installed one reads the condition at each datagram. */
    static void install() {
        try {
            DatagramSocket.setDatagramSocketImplFactory(Network::new);
        } catch (IOException alreadyInstalled) {
            // an earlier phone of this JVM installed it
        }
    }

    @Override
    protected void create() throws SocketException {
        try {
            socket = DatagramChannel.open().socket();
        } catch (IOException e) {
            throw new SocketException(e.getMessage());
        }
    }

    @Override
    protected void bind(int port, InetAddress address) throws SocketException {
        socket.bind(new InetSocketAddress(address, port));
        localPort = socket.getLocalPort();
    }

    @Override
    protected void send(DatagramPacket packet) throws IOException {
        if (!udpOff()) socket.send(packet);
    }

    @Override
    protected void receive(DatagramPacket packet) throws IOException {
        if (!udpOff()) {
            socket.receive(packet);
            return;
        }
        // nothing arrives: the wait runs out, or without a timeout lasts until the socket closes
        int timeout = socket.getSoTimeout();
        do {
            try {
                Thread.sleep(timeout > 0 ? timeout : 100);
            } catch (InterruptedException e) {
                throw new InterruptedIOException();
            }
            if (socket.isClosed()) throw new SocketException("Socket closed");
        } while (timeout == 0);
        throw new SocketTimeoutException("Receive timed out");
    }

    @Override
    protected int peek(InetAddress address) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected int peekData(DatagramPacket packet) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected void setTTL(byte ttl) {
    }

    @Override
    protected byte getTTL() {
        return 0;
    }

    @Override
    protected void setTimeToLive(int ttl) {
    }

    @Override
    protected int getTimeToLive() {
        return 0;
    }

    @Override
    protected void join(InetAddress address) {
    }

    @Override
    protected void leave(InetAddress address) {
    }

    @Override
    protected void joinGroup(SocketAddress address, NetworkInterface networkInterface) {
    }

    @Override
    protected void leaveGroup(SocketAddress address, NetworkInterface networkInterface) {
    }

    @Override
    protected void close() {
        socket.close();
    }

    @Override
    public void setOption(int id, Object value) throws SocketException {
        if (id == SO_TIMEOUT) socket.setSoTimeout((Integer) value);
        else if (id == SO_REUSEADDR) socket.setReuseAddress((Boolean) value);
    }

    @Override
    public Object getOption(int id) throws SocketException {
        if (id == SO_TIMEOUT) return socket.getSoTimeout();
        if (id == SO_REUSEADDR) return socket.getReuseAddress();
        return id == SO_BINDADDR ? socket.getLocalAddress() : null;
    }
}
