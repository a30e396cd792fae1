/*
 * Sets up a UDP path to a peer behind NAT and then receives media over it. A STUN binding request
 * learns the public mapping of a fresh socket, and that mapping is reported through ComManager as
 * an "i1-" message. Probe packets then go to the peer's public and private endpoints until a
 * two-way handshake picks one, after which a receiver thread reassembles segmented image frames
 * and forwards audio and retry messages. StunTest starts StunTestThread, which on success starts
 * CheckUDPConnection, which on success starts GetMessage, and all three share clientSocket.
 * CloseSocket stops them in that order and then closes the socket.
 */
package com.mivelor.manager;

import de.javawi.jstun.attribute.ChangeRequest;
import de.javawi.jstun.attribute.MappedAddress;
import de.javawi.jstun.attribute.MessageAttributeInterface;
import de.javawi.jstun.attribute.MessageAttributeParsingException;
import de.javawi.jstun.header.MessageHeader;
import de.javawi.jstun.header.MessageHeaderInterface;
import de.javawi.jstun.header.MessageHeaderParsingException;
import de.javawi.jstun.util.UtilityException;
import com.mivelor.cam.AppPrefs;
import com.mivelor.cam.LogManager;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;

/**
 * The peer endpoints must be supplied through setPrivateEndPoint and setPublicEndPoint, since
 * CheckUDPConnection sends no probes until both are known. Each path that gives up sends "i0-0@0",
 * sets comStatus to -1 and raises EVENT_UDPCONNECTION.
 */
public class UDPClient {

    /**
     * Server queried by StunTestThread; an IPv4 address of this host is preferred when one
     * resolves.
     */
    private final String StunHost = "stun.l.google.com";
    private final int StunPort = 19302;

    /**
     * The one socket used for STUN, probes and data, so the public mapping reported after STUN
     * belongs to the socket that later carries the traffic; sends are serialized by socketLock,
     * receives are not.
     */
    private DatagramSocket clientSocket = null;

    /**
     * Interface address the socket binds to, chosen by getLocalIpAddress in StunTest.
     */
    private InetAddress localAddress = null;
    /**
     * Destination of the sendUDPPacket overloads without an address: the STUN server while
     * StunTestThread runs, then the peer endpoint picked by CheckUDPConnection.
     */
    private InetAddress serverIPAddress = null;

    private int serverPort;
    private GetMessage getMsg = null;
    /**
     * Peer endpoints filled by the setters; null or 0 means not yet known, which keeps
     * CheckUDPConnection sleeping.
     */
    private InetAddress publicIP = null;
    private int publicPort = 0;
    private InetAddress privateIP = null;
    private int privatePort = 0;

    private CheckUDPConnection checkConnection = null;

    /**
     * Held around every send so the three threads never send on the socket at the same moment or
     * while it is being swapped.
     */
    private Object socketLock = new Object();

    private StunTestThread stThread = null;

    /**
     * Budget in milliseconds for CheckUDPConnection's accumulated timeouts; setPublicEndPoint sets
     * it to 5000 or 20000 before each check.
     */
    private int udpConnectionFinalTimeout = 20000;

    /**
     * String forms of public peer IPs whose last check ran out of time; a camera side gets the
     * shorter budget for them next time.
     */
    private HashSet<String> failedIPAddresses = new HashSet<String> ();

    // 0 - no connection, 1/2 - public/private endpoint answered, 3/4 - connected via public/private, -1 - failed
    public int comStatus = 0;

    /**
     * Once set, the next STUN run allows 4000 ms of timeouts instead of 10000; it is written to
     * appPrefs only when it changes.
     */
    private boolean stunTestFailed = false;

    private ComManager comManager = null;
    private AppPrefs appPrefs = null;


    public UDPClient(ComManager comManager, AppPrefs appPrefs) {
        this.comManager = comManager;
        this.appPrefs = appPrefs;
    }

    /**
     * Packs four bytes from offset in big-endian order, masking each shifted byte to undo sign
     * extension; bytes C0 A8 01 05 give 0xC0A80105. Fewer than four bytes return -1, and a 16-byte
     * IPv6 array yields only its first four.
     */
    private int byteArrayToInt(byte[] b, int offset) {
        if (b == null || b.length-offset < 4)
            return -1;
        else
            return b[0+offset]<<24&0xff000000|b[1+offset]<<16&0x00ff0000|
                    b[2+offset]<<8&0x0000ff00|b[3+offset]<<0&0x000000ff;
    }

    /**
     * Collects each IPv4 address that is neither loopback nor link-local, flags any that equals
     * the Wi-Fi connection's address, and returns the first flagged one, else the last one
     * enumerated, else null when none was found.
     */
    private InetAddress getLocalIpAddress() {
        class AdapterInfo {
            private InetAddress address = null;
            private boolean isWifi = false;;
            private boolean isIPV6 = false;

            AdapterInfo (InetAddress address, boolean isWifi, boolean isIPV6) {
                this.address = address;
                this.isWifi = isWifi;
                this.isIPV6 = isIPV6;
            }
        }

        ArrayList<AdapterInfo> adapterList = new ArrayList<AdapterInfo>();
        int ipV4 = 0;

        try {
            // The Wi-Fi address arrives as a packed int whose byte order may differ from
            // byteArrayToInt's, so both it and its byte-reversed form are compared; 0x0501A8C0
            // reversed is 0xC0A80105.
            int ipAddress = comManager.getWiFiManager().getConnectionInfo().getIpAddress();
            int reversedIpAddress = Integer.reverseBytes(ipAddress);
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                LogManager.d("UDPClient", intf.getName());
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    LogManager.d("UDPClient", inetAddress.getHostAddress());
                    // Computed for every address, but only used for the IPv4 ones filtered below.
                    ipV4 = byteArrayToInt(inetAddress.getAddress(), 0);
                    // Acts as an instanceof Inet4Address test; Class.forName is why
                    // ClassNotFoundException must be caught.
                    if (Class.forName("java.net.Inet4Address").isInstance(inetAddress)) {
                        if (!inetAddress.isLoopbackAddress() && !inetAddress.isLinkLocalAddress()) {
                            LogManager.d("UDPClient", inetAddress.getHostAddress());
                            adapterList.add(new AdapterInfo(inetAddress, ((ipV4 == ipAddress) || (ipV4 == reversedIpAddress)), false));
                        }
                    }
                }
            }
        } catch (SocketException ex) {
            ex.printStackTrace();
        } catch (ClassNotFoundException ex) {
            ex.printStackTrace();
        }
        if (adapterList.isEmpty()) {
            return null;
        } else {
            for (int i = 0; i < adapterList.size(); i ++)
                if (adapterList.get(i).isWifi)
                    return adapterList.get(i).address;
        }
        // No Wi-Fi match: the last address enumerated is used.
        return adapterList.get(adapterList.size() - 1).address;
    }

    /**
     * Chooses the local address and either reports failure at once or starts the STUN thread.
     * While stThread is non-null a repeated call does nothing, and only CloseSocket clears it, so
     * it must be called before a new test can start.
     */
    public void StunTest() {
        localAddress = getLocalIpAddress();
        if (localAddress == null) {
            LogManager.d("UDPClient", "has no ipaddress");
            // Failure form of the "i1-" endpoint message, with zero address and port.
            comManager.sendMsg("i0-0@0", null);
            comStatus = -1;
            if (comManager.getEventListener() != null)
                comManager.getEventListener().handleCommEvents(ComManager.EVENT_UDPCONNECTION, ""+comStatus, null);
            return;
        }
        if (stThread == null) {
            stThread = new StunTestThread();
            stThread.start();
        }
    }

    /**
     * CheckUDPConnection reads these fields on every loop pass, so probing begins as soon as both
     * endpoints and ports are set.
     */
    public void setPrivateEndPoint(InetAddress privateIP, int privatePort) {
        this.privatePort = privatePort;
        this.privateIP = privateIP;
    }

    /**
     * A camera side retrying a public IP that timed out last time waits only 5000 ms; every other
     * case resets to 20000. A null publicIP throws NullPointerException at toString.
     */
    public void setPublicEndPoint(InetAddress publicIP, int publicPort) {
        this.publicPort = publicPort;
        this.publicIP = publicIP;
        if (failedIPAddresses.contains(publicIP.toString()) && comManager.isCamera())
            udpConnectionFinalTimeout = 5000;
        else
            udpConnectionFinalTimeout = 20000;
    }

    /**
     * Sends msg's bytes in the platform default charset; with no socket (before STUN or after
     * CloseSocket) the message is silently dropped, and a send error is only logged with the size.
     */
    public void sendUDPPacket(String msg, InetAddress ip, int port) {
        DatagramPacket sendPacket = new DatagramPacket(msg.getBytes(), msg.getBytes().length, ip, port);
        synchronized (socketLock) {
            if (clientSocket != null) {
                try {
                    clientSocket.send(sendPacket);
                } catch (IOException e) {
                    LogManager.e("UDPClient", "size = " + msg.getBytes().length);
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Raw bytes to the current serverIPAddress and serverPort; dropped when there is no socket.
     */
    public void sendUDPPacket(byte[] msg) {
        DatagramPacket sendPacket = new DatagramPacket(msg, msg.length, serverIPAddress, serverPort);
        synchronized (socketLock) {
            if (clientSocket != null) {
                try {
                    clientSocket.send(sendPacket);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Goes to whichever endpoint was made current last: the STUN server during the test, the
     * chosen peer endpoint afterwards.
     */
    public void sendUDPPacket(String msg) {
        sendUDPPacket(msg, serverIPAddress, serverPort);
    }

    /**
     * Each thread is stopped by its flag and then polled every 100 ms until dead; a thread blocked
     * in receive notices the flag only after its socket timeout (up to 1600 ms for STUN, 400 ms
     * for the check, 250 ms for GetMessage). The socket is closed last, after no thread uses it.
     */
    public void CloseSocket() {
        // Back to 0 so the next CheckUDPConnection starts by probing both endpoints.
        comStatus = 0;

        try {
            if (stThread != null) {
                stThread.close();
                while (stThread.isAlive())
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                LogManager.i("UDPClient", "stThread killed");
                stThread = null;
            }
        } catch (NullPointerException e) {}

        try {
            if (checkConnection != null) {
                checkConnection.close();
                while (checkConnection.isAlive())
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                LogManager.i("UDPClient", "checkConnection killed");
                checkConnection = null;
            }
        } catch (NullPointerException e) {}

        try {
            if (getMsg != null) {
                getMsg.close();
                while (getMsg.isAlive())
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                LogManager.i("UDPClient", "mGetMsg killed");
                getMsg = null;
            }
        } catch (NullPointerException e) {}

        try {
            if (clientSocket != null) {
                clientSocket.close();
                // Nulling makes later sendUDPPacket calls no-ops and lets a new StunTestThread
                // create a fresh socket.
                clientSocket = null;
            }
        } catch (NullPointerException e) {}
    }

    /**
     * Receives on the shared socket and dispatches on the first byte. 'p' segments are gathered
     * into frameBufArray by majorId; missing segments and lost frames are requested again,
     * complete frames are delivered in majorId order, and frames older than 1 s are dropped. Every
     * 200 loop passes an "x-0" keepalive goes to the peer.
     */
    private class GetMessage extends Thread {
        private volatile boolean stop = false;
        /**
         * majorId and segId hold the values parsed from the latest 'p' header; lastMajorId is the
         * highest majorId seen, used to drop late segments once the buffer is empty.
         */
        private long majorId = 0;
        private long lastMajorId = 0;
        private int segId = 0;
        private long currentTimeStamp = 0;

        /**
         * One frame. totalSegments -1 marks a placeholder for a frame known only to be lost, with
         * bufArray null until a segment of it arrives. The frame is complete when missingId is
         * empty and totalSegments is not -1.
         */
        private class FrameBuf {
            public long ts;
            public byte[][] bufArray = null;
            public long majorId = 0;
            public int totalSegments;
            public ArrayList<Integer> missingId = new ArrayList<Integer>();

            /**
             * Placeholder constructor; setData ignores it until setTotalSegments allocates the
             * buffer.
             */
            FrameBuf(long ts, long majorId) {
                this.ts = ts;
                this.majorId = majorId;
                this.totalSegments = -1;
            }

            FrameBuf(long ts, long majorId, int totalSegments) {
                this.ts = ts;
                this.majorId = majorId;
                this.totalSegments = totalSegments;
                this.bufArray = new byte[this.totalSegments][];
                for (int i = 0; i < this.totalSegments; i ++)
                    missingId.add(i);
            }

            /**
             * Reallocates and refills missingId with every index; callers use it only on
             * placeholders, which cannot hold segments yet.
             */
            public void setTotalSegments(int totalSegments) {
                this.totalSegments = totalSegments;
                this.bufArray = new byte[this.totalSegments][];
                this.missingId.clear();
                for (int i = 0; i < this.totalSegments; i ++)
                    missingId.add(i);
            }

            /**
             * Out-of-range indexes and placeholders are ignored. A duplicate segment overwrites
             * the stored bytes, and its index is already gone from missingId, so completeness is
             * unaffected.
             */
            public void setData(byte[] data, int index) {
                if (bufArray == null || index < 0 || index >= bufArray.length)
                    return;
                bufArray[index] = data;
                int j;
                for (j=0; j<missingId.size(); j++) {
                    // The Integer is unboxed here, so values are compared rather than references.
                    if (missingId.get(j) == index) {
                        missingId.remove(j);
                        break;
                    }
                }
            }
        }

        /**
         * Kept in ascending majorId and creation-time order, because entries are only appended for
         * a majorId above the last entry's.
         */
        private ArrayList<FrameBuf> frameBufArray = new ArrayList<FrameBuf>();

        /**
         * Caps replies to late 'n' probes at two for the lifetime of this thread.
         */
        private int udpRetryCount = 0;

        @Override
        public void run() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_MORE_FAVORABLE);
            // Datagrams longer than 2048 bytes are truncated by receive.
            byte[] receiveData = new byte[2048];
            DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);
            // Each idle pass blocks up to 250 ms, so the keepalive goes out about every 50 s
            // without traffic and more often under load.
            int count = 0;
            try {
                // The short timeout keeps the stop flag and frame ageing checked even when nothing
                // arrives.
                clientSocket.setSoTimeout(250);
            } catch (SocketException e) {
                e.printStackTrace();
            }
            while (!stop) {
                count ++;
                currentTimeStamp = System.currentTimeMillis();
                // The head is the oldest entry, so checking index 0 is enough to know whether any
                // entry has expired.
                if (!frameBufArray.isEmpty() && currentTimeStamp - frameBufArray.get(0).ts > 1000) {
                    // drop frames older than 1s, delivering those that are complete
                    while (frameBufArray.size() > 0) {
                        if (currentTimeStamp - frameBufArray.get(0).ts > 1000) {
                            // Complete frames waiting behind an incomplete head are delivered here
                            // once they expire.
                            if (frameBufArray.get(0).missingId.size() <= 0 && frameBufArray.get(0).totalSegments != -1 &&
                                    comManager.getEventListener() != null) {
                                // Segments are joined in index order; segments of 1400, 1400 and
                                // 300 bytes give a 3100-byte frame.
                                int tDataLen = 0;
                                for (int i=0; i<frameBufArray.get(0).totalSegments; i++)
                                    tDataLen = tDataLen + frameBufArray.get(0).bufArray[i].length;
                                byte[] tData = new byte[tDataLen];
                                int currentIndex = 0;
                                for (int i=0; i<frameBufArray.get(0).totalSegments; i++) {
                                    System.arraycopy(frameBufArray.get(0).bufArray[i], 0, tData, currentIndex,
                                            frameBufArray.get(0).bufArray[i].length);
                                    currentIndex = currentIndex + frameBufArray.get(0).bufArray[i].length;
                                }
                                comManager.getEventListener().handleCommEvents(ComManager.EVENT_USER_NEW_IMAGE2, null, tData);
                            }
                            frameBufArray.remove(0);
                        } else {
                            break;
                        }
                    }
                }
                try {
                    clientSocket.receive(receivePacket);
                    // getData returns the same array that receive filled, so receiveData holds
                    // this packet.
                    receiveData = receivePacket.getData();
                    // 'p' packets carry frame segments: p<majorId>:<segId>_<totalSegments>-<data>
                    if (receiveData[0] == 'p') {
                        int i;
                        // The header is everything before the first '-', the payload everything
                        // after; "p12:0_3-..." gives majorId 12, segId 0, totalSegments 3.
                        for (i = 1; i < receivePacket.getLength(); i++) {
                            if (receiveData[i] == '-') {
                                byte[] headerArray = new byte[i];
                                System.arraycopy(receiveData, 0, headerArray, 0, i);
                                String header = new String(headerArray, "UTF-8");
                                byte[] dataArray = new byte[receivePacket.getLength() - i - 1];
                                System.arraycopy(receiveData, i + 1, dataArray, 0, dataArray.length);
                                try {
                                    // A bad number sets majorId to 0 but leaves segId from the
                                    // previous packet. A header lacking ':' or '_' makes substring
                                    // throw StringIndexOutOfBoundsException, which the outer catch
                                    // turns into dropping the packet.
                                    majorId = Long.parseLong(header.substring(1, header.indexOf(":")));
                                    segId = Integer.parseInt(header.substring(header.indexOf(":") + 1, header.indexOf("_")));
                                } catch (NumberFormatException ne) {
                                    majorId = 0;
                                }
                                int totalSegments;
                                try {
                                    totalSegments = Integer.parseInt(header.substring(header.indexOf("_") + 1));
                                } catch (NumberFormatException ne) {
                                    totalSegments = -1;
                                }
                                // Leaves the scan and drops the packet, so setData below always
                                // gets an index inside a positive-size buffer.
                                if (totalSegments <= 0 || segId < 0 || segId >= totalSegments)
                                    break;
                                // With nothing buffered, only a frame newer than any seen is
                                // started, so late segments of delivered or expired frames are
                                // dropped.
                                if (frameBufArray.size() == 0) {
                                    if (majorId > lastMajorId) {
                                        FrameBuf tempBuf = new FrameBuf(System.currentTimeMillis(), majorId, totalSegments);
                                        frameBufArray.add(tempBuf);
                                        frameBufArray.get(frameBufArray.size() - 1).setData(dataArray, segId);
                                    } // else drop delayed data
                                } else if (frameBufArray.get(frameBufArray.size() - 1).majorId >= majorId) {
                                    if (frameBufArray.get(frameBufArray.size() - 1).majorId != majorId)
                                        LogManager.d("UDPClient", "current majorId:" + frameBufArray.get(frameBufArray.size() - 1).majorId + " majorId:" + majorId);
                                    // The segment belongs to the newest entry or an older one; a
                                    // placeholder gets its segment count from this first segment.
                                    // If no entry has this majorId, the segment is dropped.
                                    for (int j=0; j<frameBufArray.size(); j++) {
                                        if (frameBufArray.get(j).majorId == majorId) {
                                            if (frameBufArray.get(j).totalSegments == -1) {
                                                frameBufArray.get(j).setTotalSegments(totalSegments);
                                            }
                                            frameBufArray.get(j).setData(dataArray, segId);
                                            break;
                                        } // else drop delayed data (unmatched)
                                    }
                                } else {
                                    // a newer majorId appeared: request the segments still missing from the last frame
                                    if (!frameBufArray.get(frameBufArray.size() - 1).missingId.isEmpty() && frameBufArray.get(frameBufArray.size() - 1).totalSegments != -1) {
                                        // One request per missing index, for the previous newest
                                        // frame only: frame 12 missing 1 and 2 sends "r1-12:1" and
                                        // "r1-12:2". This happens once, since the new frame then
                                        // becomes the newest entry.
                                        for (int j = 0; j < frameBufArray.get(frameBufArray.size() - 1).missingId.size(); j++) {
                                            String message = "r1-" + frameBufArray.get(frameBufArray.size() - 1).majorId + ":" + frameBufArray.get(frameBufArray.size() - 1).missingId.get(j);
                                            sendUDPPacket(message);
                                        }
                                    }
                                    // frames between the last one and the new one were lost entirely
                                    if (majorId - frameBufArray.get(frameBufArray.size() - 1).majorId > 1) {
                                        // With 12 buffered last and 15 arriving, loss is 2:
                                        // placeholders 13 and 14 are added and "r0-13" and "r0-14"
                                        // sent.
                                        long loss = majorId - frameBufArray.get(frameBufArray.size() - 1).majorId - 1;
                                        long lastBufferedMajorId = frameBufArray.get(frameBufArray.size() - 1).majorId;
                                        for (int j = 1; j <= loss; j++) {
                                            long missingFrame = lastBufferedMajorId + j;
                                            LogManager.d("UDPClient", "frame:" + missingFrame + " missing");
                                            FrameBuf tempBuf = new FrameBuf(System.currentTimeMillis(), missingFrame);
                                            frameBufArray.add(tempBuf);
                                            sendUDPPacket("r0-" + missingFrame); // already missed this frame, send resend request
                                        }
                                    }
                                    // add the new frame
                                    FrameBuf tempBuf = new FrameBuf(System.currentTimeMillis(), majorId, totalSegments);
                                    frameBufArray.add(tempBuf);
                                    frameBufArray.get(frameBufArray.size() - 1).setData(dataArray, segId);
                                }
                                // lastMajorId only rises.
                                if (majorId > lastMajorId)
                                    lastMajorId = majorId;

                                // Delivery stops at the first incomplete or placeholder entry,
                                // which keeps frames in majorId order; without a listener complete
                                // frames are removed undelivered.
                                while (frameBufArray.size() > 0 && frameBufArray.get(0).missingId.isEmpty() && frameBufArray.get(0).totalSegments != -1) {
                                    if (comManager.getEventListener() != null) {
                                        int tDataLen = 0;
                                        for (int k = 0; k < frameBufArray.get(0).totalSegments; k++)
                                            tDataLen = tDataLen + frameBufArray.get(0).bufArray[k].length;
                                        byte[] tData = new byte[tDataLen];
                                        int currentIndex = 0;
                                        for (int k = 0; k < frameBufArray.get(0).totalSegments; k++) {
                                            System.arraycopy(frameBufArray.get(0).bufArray[k], 0, tData, currentIndex,
                                                    frameBufArray.get(0).bufArray[k].length);
                                            currentIndex = currentIndex + frameBufArray.get(0).bufArray[k].length;
                                        }
                                        comManager.getEventListener().handleCommEvents(ComManager.EVENT_USER_NEW_IMAGE2, null, tData);
                                    } // else discard the data directly
                                    frameBufArray.remove(0);
                                } // else keep the data in the list and wait to be filled
                                // Leaves the '-' scan once the header has been handled.
                                break;
                            }
                        }
                    } else if (receiveData[0] == 'a' && receivePacket.getLength() >= 2) {
                        // The payload starts after the first two bytes; the length test keeps the
                        // array size from going negative.
                        byte[] dataArray = new byte[receivePacket.getLength() - 2];
                        System.arraycopy(receiveData, 2, dataArray, 0, dataArray.length);
                        if (comManager.getEventListener() != null)
                            comManager.getEventListener().handleCommEvents(ComManager.EVENT_USER_NEW_AUDIO2, null, dataArray);
                    } else if (receiveData[0] == 'r') {
                        // The whole datagram, decoded as UTF-8, is handed to the listener.
                        String tMessage = new String(receiveData, 0, receivePacket.getLength(), "UTF-8");
                        if (comManager.getEventListener() != null)
                            comManager.getEventListener().handleCommEvents(ComManager.EVENT_CAM_UDP_RETRY, tMessage, null);
                    } else if (receiveData[0] == 'n') { // udp frame again?
                        // An 'n' probe after connecting is answered with the n1 reply for the
                        // chosen path, at most twice per thread.
                        if (udpRetryCount < 2) {
                            udpRetryCount++;
                            LogManager.d("UDPClient", "udp frame again?");
                            if (comStatus == 3)
                                sendUDPPacket("n1-public", publicIP, publicPort);
                            else if (comStatus == 4)
                                sendUDPPacket("n1-private", privateIP, privatePort);
                        } // else discard the data directly
                    } else if (receiveData[0] == 'A') {
                        // Bytes after the first '-' go to newTWAudioData; a packet without '-' is
                        // dropped.
                        for (int i = 1; i < receivePacket.getLength(); i++) {
                            if (receiveData[i] == '-') {
                                byte[] data = new byte[receivePacket.getLength() - i - 1];
                                System.arraycopy(receiveData, i + 1, data, 0, data.length);
                                comManager.newTWAudioData(data);
                                break;
                            }
                        }
                    }
                } catch (SocketTimeoutException e) {
                } catch (IOException e) {
                    // A closed socket also lands here; the loop goes on until the stop flag is
                    // set.
                    LogManager.d("UDPClient", "IOException");
                } catch (StringIndexOutOfBoundsException e) {}
                if (count%200 == 0) {
                    // send x-0 to keep the hole punched
                    if (clientSocket == null)
                        break;
                    sendUDPPacket("x-0");
                }
            }
            // Frames still buffered at stop are discarded undelivered.
            frameBufArray.clear();
            LogManager.d("UDPClient", "stopped");
        }

        public void close() {
            stop = true;
        }
    }

    /**
     * Runs the endpoint handshake on comStatus. At 0 it sends "n0-" probes to both endpoints; an
     * n0 from the peer, or an n1 while still at 0, marks the path named in the label (2 private, 1
     * public). It then sends n1 probes on that path, and an n1 reply sets 4 or 3, makes that
     * endpoint current, starts GetMessage and ends the loop. Each pass sends a probe and waits for
     * one packet.
     */
    private class CheckUDPConnection extends Thread {
        private volatile boolean stop = false;

        @Override
        public void run() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_MORE_FAVORABLE);
            byte [] receiveData = new byte[512];
            DatagramPacket receivePacket;
            // Doubles on each timeout while below 400: 100, 200, 400, then stays 400. totalWait
            // adds the new value: 200, 600, 1000 and so on. The 20000 ms budget is passed after 51
            // timeouts and the 52nd gives up; with 5000 the 14th gives up.
            int socketTimeout = 100;
            String prevFrame = "";
            // Counts packets that are neither n0 nor n1; 30 of them end the check on a non-camera
            // side.
            int waitCount = 0;
            int totalWait = 0;

            while (!stop) {
                try {
                    // Set on every pass because a timeout may have raised socketTimeout.
                    clientSocket.setSoTimeout(socketTimeout);
                    // Until both endpoints and ports are known it only sleeps 10 ms, and since no
                    // receive runs, no time counts toward the budget.
                    if (privateIP != null && publicIP != null && privatePort != 0 && publicPort != 0) {
                        if (comStatus == 0) {
                            sendUDPPacket("n0-private", privateIP, privatePort);
                            sendUDPPacket("n0-public", publicIP, publicPort);
                        } else if (comStatus == 2)
                            sendUDPPacket("n1-private", privateIP, privatePort);
                        else if (comStatus == 1)
                            sendUDPPacket("n1-public", publicIP, publicPort);

                        receivePacket = new DatagramPacket(receiveData, receiveData.length);
                        clientSocket.receive(receivePacket);
                        receiveData = receivePacket.getData();
                        String frame = new String(receiveData, 0, receivePacket.getLength(), "UTF-8");
                        LogManager.d("UDPClient", frame);
                        // A packet without '-' makes substring throw
                        // StringIndexOutOfBoundsException, caught below, so it is skipped without
                        // touching waitCount.
                        String type = frame.substring(0, frame.indexOf("-"));
                        frame = frame.substring(frame.indexOf("-") + 1);
                        // An n0 re-marks the path even in state 1 or 2, so a later probe can
                        // switch it; "private" is tested before "public".
                        if (type.compareTo("n0") == 0 || (type.compareTo("n1") == 0 && comStatus == 0)) {
                            if (frame.contains("private")) {
                                comStatus = 2;
                                LogManager.d("UDPClient", "mConStatus = " + comStatus);
                            } else if (frame.contains("public")) {
                                comStatus = 1;
                                LogManager.d("UDPClient", "mConStatus = " + comStatus);
                            }
                            waitCount = 0;
                        } else if (type.compareTo("n1") == 0) {
                            LogManager.d("UDPClient", "mConStatus = " + comStatus + " frame = " + frame);
                            if (comStatus == 2 && frame.contains("private")) {
                                comStatus = 4;
                                LogManager.d("UDPClient", "mConStatus = " + comStatus);
                                serverIPAddress = privateIP;
                                serverPort = privatePort;
                                // serverIPAddress and serverPort are set before GetMessage starts,
                                // since its keepalive and resend requests go there; the break
                                // right after leaves the socket to GetMessage.
                                getMsg = new GetMessage();
                                getMsg.start();
                                if (comManager.getEventListener() != null)
                                    comManager.getEventListener().handleCommEvents(ComManager.EVENT_UDPCONNECTION, ""+comStatus, null);
                                break;
                            } else if (comStatus == 1 && frame.contains("public")) {
                                comStatus = 3;
                                LogManager.d("UDPClient", "mConStatus = " + comStatus);
                                serverIPAddress = publicIP;
                                serverPort = publicPort;
                                getMsg = new GetMessage();
                                getMsg.start();
                                if (comManager.getEventListener() != null)
                                    comManager.getEventListener().handleCommEvents(ComManager.EVENT_UDPCONNECTION, ""+comStatus, null);
                                break;
                            } else {
                                LogManager.d("UDPClient", "frame = " + frame + " previous frame = " + prevFrame);
                                if (frame.contains("private")) {
                                    comStatus = 4;
                                    LogManager.d("UDPClient", "mConStatus = " + comStatus);
                                    serverIPAddress = privateIP;
                                    serverPort = privatePort;
                                    getMsg = new GetMessage();
                                    getMsg.start();
                                    if (comManager.getEventListener() != null)
                                        comManager.getEventListener().handleCommEvents(ComManager.EVENT_UDPCONNECTION, ""+comStatus, null);
                                    if (failedIPAddresses.contains(publicIP.toString()))
                                        failedIPAddresses.remove(publicIP.toString());
                                    break;
                                } else if (frame.contains("public")) {
                                    comStatus = 3;
                                    LogManager.d("UDPClient", "mConStatus = " + comStatus);
                                    serverIPAddress = publicIP;
                                    serverPort = publicPort;
                                    getMsg = new GetMessage();
                                    getMsg.start();
                                    if (comManager.getEventListener() != null)
                                        comManager.getEventListener().handleCommEvents(ComManager.EVENT_UDPCONNECTION, ""+comStatus, null);
                                    if (failedIPAddresses.contains(publicIP.toString()))
                                        failedIPAddresses.remove(publicIP.toString());
                                    break;
                                }
                            }
                            waitCount = 0;
                        } else {
                            // A camera side never gives up because of unrelated packets; only the
                            // timeout budget ends its check.
                            if (!comManager.isCamera()) { // only when not running as camera
                                waitCount ++;
                                if (waitCount >= 30) {
                                    LogManager.d("UDPClient", "CheckConnection: failed.");
                                    comManager.sendMsg("i0-0@0", null);
                                    comStatus = -1;
                                    if (comManager.getEventListener() != null)
                                        comManager.getEventListener().handleCommEvents(ComManager.EVENT_UDPCONNECTION, "" + comStatus, null);
                                    break;
                                }
                            }
                        }
                        prevFrame = frame;
                    } else {
                        Thread.sleep(10);
                    }
                } catch (SocketTimeoutException e) {
                    // Each timeout grows the wait and re-sends the probe on the next pass; past
                    // the budget the check fails.
                    if (totalWait < udpConnectionFinalTimeout) {
                        LogManager.d("UDPClient", "CheckConnection: Socket timeout while receiving the response.");
                        if (socketTimeout < 400)
                            socketTimeout = socketTimeout * 2;
                        totalWait = totalWait + socketTimeout;
                        if (stop) {
                            break;
                        }
                    } else {
                        LogManager.d("UDPClient", "CheckConnection: failed.");
                        comManager.sendMsg("i0-0@0", null);
                        comStatus = -1;
                        // Recorded so the next setPublicEndPoint for this IP on a camera side uses
                        // the 5000 ms budget; publicIP is non-null here because receive only runs
                        // once it is set.
                        if (!failedIPAddresses.contains(publicIP.toString()))
                            failedIPAddresses.add(publicIP.toString());
                        if (comManager.getEventListener() != null)
                            comManager.getEventListener().handleCommEvents(ComManager.EVENT_UDPCONNECTION, ""+comStatus, null);
                        break;
                    }
                } catch (IOException e) {
                    // Other I/O errors are only logged and the loop tries again.
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (StringIndexOutOfBoundsException e) {}
            }
            LogManager.d("UDPClient", "CheckConnection: exit.");
        }

        public void close() {
            stop = true;
        }
    }

    /**
     * Each attempt resolves the server, replaces the socket with a new one bound to localAddress
     * on a free port, sends a binding request and reads replies until the transaction ID matches.
     * A MappedAddress in the reply is reported and CheckUDPConnection started; timeouts retry with
     * a longer wait until the budget runs out.
     */
    private class StunTestThread extends Thread {
        private volatile boolean stop = false;

        @Override
        public void run() {
            LogManager.d("UDPClient", "StunTest");
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_MORE_FAVORABLE);
            // Backoff: socketTimeout becomes twice the accumulated wait, capped at 1600. With
            // 10000 ms the receives wait 200, 400, 1200 and then 1600 seven times, and the tenth
            // timeout gives up after about 13 s; with 4000 the sixth timeout gives up.
            int socketTimeout = 200;
            int totalWait = 0;
            int totalRetryTime = 10000;
            if (stunTestFailed)
                totalRetryTime = 4000;
            while (!stop) {
                try {
                    serverPort = StunPort;
                    try {
                        // A name that resolves to IPv6 is searched for an IPv4 address to match
                        // the IPv4 socket; if there is none, the IPv6 address is kept.
                        serverIPAddress = InetAddress.getByName(StunHost);
                        if (serverIPAddress instanceof Inet6Address) {
                            InetAddress[] addresses = InetAddress.getAllByName(StunHost);
                            for (InetAddress address : addresses) {
                                if (address instanceof Inet4Address) {
                                    serverIPAddress = address;
                                    break;
                                }
                            }
                        }
                    } catch (UnknownHostException e) {
                        e.printStackTrace();
                        serverIPAddress = null; // nothing is sent: the receive below times out
                    }
                    if (clientSocket != null)
                        clientSocket.close(); // the socket of the try before
                    // Port 0 lets the system pick a free port; binding to localAddress makes the
                    // request leave through the chosen interface. A new socket per attempt means
                    // the mapping reported belongs to the socket kept.
                    clientSocket = new DatagramSocket(new InetSocketAddress(localAddress, 0));
                    clientSocket.setReuseAddress(true);
                    clientSocket.setSoTimeout(socketTimeout);
                    MessageHeader sendMH = new MessageHeader(MessageHeaderInterface.MessageHeaderType.BindingRequest);
                    // The random transaction ID is what matches the reply to this request.
                    sendMH.generateTransactionID();
                    ChangeRequest changeRequest = new ChangeRequest();
                    sendMH.addMessageAttribute(changeRequest);
                    byte[] data = sendMH.getBytes();
                    DatagramPacket sendPacket = new DatagramPacket(data, data.length, serverIPAddress, serverPort);
                    try {
                        if (serverIPAddress != null)
                            clientSocket.send(sendPacket);
                    } catch (IOException e) {
                        e.printStackTrace(); // unsent (no network): the receive below times out
                    }
                    MessageHeader receiveMH = new MessageHeader();
                    // Packets from other exchanges are skipped; each receive may time out, which
                    // ends the attempt through the catch below.
                    while (!receiveMH.equalTransactionID(sendMH)) {
                        DatagramPacket receivePacket = new DatagramPacket(new byte[200], 200);
                        clientSocket.receive(receivePacket);
                        receiveMH = MessageHeader.parseHeader(receivePacket.getData());
                        receiveMH.parseAttributes(receivePacket.getData());
                    }
                    // A reply without MappedAddress starts another attempt without adding to
                    // totalWait.
                    MappedAddress ma = (MappedAddress) receiveMH.getMessageAttribute(MessageAttributeInterface.MessageAttributeType.MappedAddress);
                    if (ma != null) {
                        // Sent as "i1-", public address, "@", public port, then the local address
                        // in InetAddress.toString form (with its slash) directly after the port,
                        // "@" and the local port.
                        comManager.sendMsg("i1-" + ma.getAddress().toString() + "@" + ma.getPort()
                                        + clientSocket.getLocalAddress() +"@"+ clientSocket.getLocalPort(),
                                null);
                        LogManager.d("UDPClient", "UDP STUN results: " + ma.getAddress().toString() + " " + ma.getPort()
                                + " " + clientSocket.getLocalAddress() +" "+ clientSocket.getLocalPort());
                        // The check thread takes over the same socket and its mapping.
                        checkConnection = new CheckUDPConnection();
                        checkConnection.start();
                        if (stunTestFailed) {
                            stunTestFailed = false;
                            appPrefs.setStunResult(stunTestFailed);
                        }
                        // Returning ends the thread, but stThread stays set until CloseSocket.
                        return;
                    }
                } catch (SocketTimeoutException e) {
                    if (totalWait < totalRetryTime) {
                        LogManager.d("UDPClient", "Test 1: Socket timeout while receiving the response.");
                        totalWait = totalWait + socketTimeout;
                        // The new timeout is twice the total so far, not twice the last timeout.
                        socketTimeout = totalWait * 2;
                        if (socketTimeout > 1600)
                            socketTimeout = 1600;
                    } else {
                        LogManager.d("UDPClient", "Test 1: Socket timeout while receiving the response. Maximum retry limit exceed. Give up.");
                        LogManager.d("UDPClient", "Node is not capable of UDP communication.");
                        comManager.sendMsg("i0-0@0", null);
                        comStatus = -1;
                        if (!stunTestFailed) {
                            stunTestFailed = true;
                            appPrefs.setStunResult(stunTestFailed);
                        }
                        if (comManager.getEventListener() != null)
                            comManager.getEventListener().handleCommEvents(ComManager.EVENT_UDPCONNECTION, ""+comStatus, null);
                        break;
                    }
                } catch (UnknownHostException e) {
                    // Resolution, parsing and other errors are logged and retried at once without
                    // counting toward totalWait.
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (MessageHeaderParsingException e) {
                    e.printStackTrace();
                } catch (MessageAttributeParsingException e) {
                    e.printStackTrace();
                } catch (UtilityException e) {
                    e.printStackTrace();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        }

        public void close() {
            stop = true;
        }
    }
}
