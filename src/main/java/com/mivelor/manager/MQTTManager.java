/*
 * Links one camera and its viewers over MQTT and sets up their direct UDP or WebRTC data paths.
 * connect builds a "/camera/<id>" or "/viewer/<id>" topic, subscribes to it for the user and each
 * shared user, watches the other role's "/all" presence topic and announces itself. Arriving
 * messages enter messageArrived: QoS 0 payloads are treated as media, and the rest go to
 * handleMessage, which parses "<senderTopic>:<command>-<value>" and raises events on the listener.
 * Until a listener is set, messages are held in msgBuf and replayed by addListener. Outgoing
 * traffic is queued in outgoingMsgBuf and drained by OutgoingMsgThread, while GetMessage rebuilds
 * segmented frames that arrive on the data channel. The peer being served is held in match,
 * guarded by matchLock, and all peer-connection state is guarded by p2pIceList.
 */
package com.mivelor.manager;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Base64;

import com.mivelor.cam.AppPrefs;
import com.mivelor.cam.HomeActivity;
import com.mivelor.cam.LogManager;
import com.mivelor.cam.TWAudioDecoder;
import com.mivelor.cam.UserService;
import com.mivelor.util.EncryptUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttPersistenceException;
import org.eclipse.paho.client.mqttv3.MqttTopic;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.webrtc.DataChannel;

public class MQTTManager implements ComManager, MqttCallback {

    public static String BROKER = "203.0.113.10";

    // Private instance variables
    private MqttClient client = null;
    /**
     * Built by connect(HashSet, boolean) with a last will and a 30 second keep-alive, then reused
     * by the private connect() for the actual broker connection.
     */
    private MqttConnectOptions conOpt;
    /**
     * Either "/camera/<deviceID>" or "/viewer/<deviceID>". Every outgoing payload starts with
     * "<topicName>:" so the receiver can tell who sent it, and appending it to a username gives
     * that device's direct topic.
     */
    private String topicName;
    /**
     * Other users whose copies of this device's topics are subscribed as well, in addition to the
     * device's own username.
     */
    private HashSet<String> sharedToList;

    private boolean isCamera;
    private String deviceID;
    private String username;

    /**
     * Sender topics (such as "/camera/<id>") of cameras that announced "on"; they are removed
     * again on "off", and switchCamera searches this set by name.
     */
    private HashSet<String> cameraList = new HashSet<>();
    private boolean hasInternet;
    /**
     * Set true when a viewer completes a handshake and false when the matched peer goes offline;
     * it is only written in this class.
     */
    private boolean matchAvalable;
    /**
     * Topic of the peer currently paired with this device, or null. sendFrame and sendMsg with a
     * null user send to username + match, and media or signalling from any other sender is
     * ignored.
     */
    private String match = null;
    private EventListener listener = null;
    /**
     * Set by addListener to the incoming listener when a non-home listener replaces a home
     * listener, and null otherwise; handleMessage also passes EVENT_CAMERA_UNAVAILABLE to it.
     */
    private EventListener homeListener = null;
    /**
     * Last viewer topic that announced "on" or sent "hey:"; cleared when that same viewer
     * announces "off".
     */
    private String onlineResource = null;
    private UDPClient udpClient = null;
    /**
     * Holds messages that arrive while no listener is set. Its monitor also makes messageArrived
     * and addListener exclusive, so no message can be buffered during a replay.
     */
    private List<MyMessage> msgBuf = Collections.synchronizedList(new ArrayList<MyMessage>());
    /**
     * FIFO of destination topic and message pairs. Producers add to it and then notify the
     * outMsgThread monitor, because OutgoingMsgThread waits on that monitor while the queue is
     * empty.
     */
    private List<MyMessage> outgoingMsgBuf = Collections.synchronizedList(new ArrayList<MyMessage>());
    private OutgoingMsgThread outMsgThread = new OutgoingMsgThread();
    private TWAudioDecoder twAudioDecoder = null;
    private WifiManager wifiManager;

    /**
     * Guards writes to match and serializes publish calls; some handshake paths in handleMessage
     * still assign match without it.
     */
    private Object matchLock = new Object();

    private Context context;

    /**
     * Set by dataChannelObserver when the data channel opens and cleared when it closes. While it
     * is true, getP2PComStatus reports 7 and sendP2p may use the data channel.
     */
    private boolean webRTCConnected;
    private PeerConnectionManager p2pManager = null;
    /**
     * SDP received through "ice1" before p2pManager exists; it is applied and cleared as soon as a
     * manager is created.
     */
    private String p2pSdp = null;
    /**
     * ICE candidates received through "ice2" before a manager exists. The list's monitor also
     * guards p2pManager, getMessageThread and sendP2p, so a manager cannot be replaced while it is
     * being used.
     */
    private List<String> p2pIceList = Collections.synchronizedList(new ArrayList<String>());
    /**
     * True after a "hiweb:" handshake. It makes sendFrame a no-op and limits sendP2p to the data
     * channel, where the camera Base64-encodes what it sends.
     */
    private boolean isWebViewer = false;
    private AppPrefs appPrefs;
    private GetMessage getMessageThread = null;

    private MemoryPersistence persistence = new MemoryPersistence();
    private ScheduledExecutorService scheduledExecutor;
    /**
     * 0 after construction, 1 after a successful connect and 2 after connectionLost. reconnect and
     * OutgoingMsgThread test for 2 so that connectionLost is not entered a second time.
     */
    private int mqttStatus;

    /**
     * @param username  username
     * @param deviceID  device id
     * @param is_camera true - is camera, false - is user
     */
    public MQTTManager(String username, String deviceID, boolean is_camera, WifiManager wifiManager, AppPrefs appPrefs, Context context) {
        // Pool of 10 threads handed to MqttClient as its executor. Each thread tries to raise
        // itself to urgent-display priority before running its task, and a failure to do so is
        // ignored.
        scheduledExecutor = Executors.newScheduledThreadPool(10, new ThreadFactory() {
            @Override
            public Thread newThread(final Runnable runnable) {
                Runnable wrapper = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY);
                        } catch (Throwable t) {
                        }
                        runnable.run();
                    }
                };
                return new Thread(wrapper);
            }
        });

        this.context = context;

        this.username = username;
        this.deviceID = deviceID;
        this.isCamera = is_camera;
        this.wifiManager = wifiManager;
        this.appPrefs = appPrefs;

        // The UDP client and the outgoing thread exist from construction onward, so sendMsg can
        // queue messages before connect is called; the thread keeps retrying those until a client
        // can publish them.
        udpClient = new UDPClient(this, appPrefs);
        outMsgThread.start();

        mqttStatus = 0;
    }

    /**
     * Returns true only when a client has been created and Paho reports it connected;
     * waitForOnlineStatus has no effect on the result.
     */
    public boolean isOnline(boolean waitForOnlineStatus) {
        if (this.client != null) {
            if (client.isConnected()) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Builds the topic, URI and will, then creates the client and calls the private connect. It
     * returns NO_ERROR at once for review builds, returns ERROR_FAILED_TO_CONNECT on
     * MqttException, and sets mqttStatus to 1 only when the connection succeeds.
     */
    public int connect(HashSet<String> sharedToList, boolean use_tcp) {
        if (appPrefs.isReviewVersion()) {
            return NO_ERROR;
        }
        this.sharedToList = sharedToList;

        synchronized (matchLock) {
            // Any previous pairing is dropped, so after a reconnect a peer has to handshake again.
            match = null;
        }
        // For example, a camera whose deviceID is "cam_7" gets "/camera/cam_7" and subscribes to
        // "<username>/camera/cam_7".
        topicName = (isCamera) ? "/camera" : "/viewer";
        topicName = topicName + "/" + deviceID;
        try {
            MqttTopic.validate(topicName, false);
        } catch (IllegalArgumentException e) {
            // Device id is not usable in a topic, fall back to a random one
            String res = "";
            Random gen = new Random();
            for (int i = 0; i < 8; i++) {
                res = res + Integer.toString(gen.nextInt(16), 16).toUpperCase();
            }
            // The replacement id also becomes the MQTT client id and the value getSelfId returns,
            // for example "Default_" followed by eight random uppercase hex digits such as
            // "3FA09C1B".
            deviceID = "Default_" + res;
            topicName = (isCamera) ? "/camera" : "/viewer";
            topicName = topicName + "/" + deviceID;
        }

        // Create a client and connect
        LogManager.d(TAG, "connect 1");
        try {
            conOpt = new MqttConnectOptions();
            String uri = null;
            if (use_tcp) {
                uri = "tcp://" + BROKER + ":1883";
            } else {
                uri = "ssl://" + BROKER + ":8883";
                // TLS is only set up for the ssl URI; plain TCP uses the client's default socket
                // factory.
                conOpt.setSocketFactory(sslSocketFactory());
            }
            LogManager.d(TAG, uri);
            if (isCamera) {
                // The will is a retained QoS 2 "<topicName>:off" on the role's "/all" topic, so
                // peers see this device go offline even when the connection drops without
                // disconnect.
                conOpt.setWill(username + "/camera" + "/all", (topicName + ":off").getBytes(), 2, true);
            } else {
                conOpt.setWill(username + "/viewer" + "/all", (topicName + ":off").getBytes(), 2, true);
            }

            conOpt.setKeepAliveInterval(30);

            // Construct an MQTT blocking mode client
            client = new MqttClient(uri, deviceID, persistence, scheduledExecutor);
            // Set this wrapper as the callback handler
            client.setCallback(this);
            // Connect and subscribe
            connect();
        } catch (MqttException e) {
            e.printStackTrace();
            LogManager.d(TAG, "Unable to set up client: " + e.toString());
            return ERROR_FAILED_TO_CONNECT;
        }
        mqttStatus = 1;
        return NO_ERROR;
    }

    /**
     * Returns null if creating or initializing the context throws; the exception itself is
     * swallowed.
     */
    private SocketFactory sslSocketFactory() {
        // Use the platform's default trust managers to validate certificate chains
        SSLContext context = null;
        try {
            context = SSLContext.getInstance("SSL");
            context.init(null, null, new SecureRandom());
            return context.getSocketFactory();
        } catch (Exception e) {
        }
        return null;
    }


    /**
     * Connect to the MQTT Broker, subscribe to the topics and announce the presence
     *
     * @throws MqttException
     */
    private void connect() throws MqttException {
        // Connect to the server

        LogManager.d(TAG, "connect 2");
        // Subscriptions are made only after the connection succeeds; any MqttException goes up to
        // connect(HashSet, boolean), which reports failure.
        client.connect(conOpt);
        client.subscribe(username + topicName, 2);
        if (sharedToList != null) {
            for (String user : sharedToList) {
                client.subscribe(user + topicName, 2);
            }
        }
        LogManager.d(TAG, "subscribe");

        // Each role listens on the other role's "/all" presence topic. The camera announces a
        // non-retained "on", while the viewer sends a retained "on_<mapping>" built from its
        // username up to "@", so the username must contain "@".
        if (isCamera) {
            LogManager.d(TAG, "Camera: " + deviceID + " is online");
            client.subscribe(username + "/viewer" + "/all", 2);
            if (sharedToList != null) {
                for (String user : sharedToList) {
                    client.subscribe(user + "/viewer" + "/all", 2);
                }
            }
            publish(username + "/camera" + "/all", topicName + ":" + "on", 2, false);
        } else {
            LogManager.d(TAG, "Viewer: " + deviceID + " is online");
            client.subscribe(username + "/camera" + "/all", 2);
            if (sharedToList != null) {
                for (String user : sharedToList) {
                    client.subscribe(user + "/camera" + "/all", 2);
                }
            }
            publish(username + "/viewer" + "/all", topicName + ":" + "on_" + EncryptUtil.createMapping(username.substring(0, username.indexOf("@"))), 2, true);
        }
        LogManager.d(TAG, "connect 3");
    }

    /**
     * Publish / send a message to an MQTT server
     *
     * @param topicName  the name of the topic to publish to
     * @param payloadstr the text to send to the MQTT server
     * @param qos        the quality of service to delivery the message at (0,1,2)
     * @param retained   whether or not this message needs to be retained by the server
     */
    private void publish(String topicName, String payloadstr, int qos, boolean retained) {
        // Holding matchLock orders presence publishes with changes to match. A null client makes
        // this a silent no-op, and broker errors are logged but never thrown.
        synchronized (matchLock) {
            if (client == null)
                return;
            // Send the message to the server
            MqttMessage message = new MqttMessage(payloadstr.getBytes());
            message.setQos(qos);
            message.setRetained(retained);

            try {
                client.publish(topicName, message);
            } catch (MqttPersistenceException e) {
                e.printStackTrace();
            } catch (MqttException e) {
                LogManager.e(TAG, "publish failed", e);
                e.printStackTrace();
            }
        }
    }

    /**
     * Queues a QoS 2 message without blocking. For example, with topicName "/viewer/v1", body
     * "c-h1" and match "/camera/c2", the message goes to "<username>/camera/c2" with payload
     * "/viewer/v1:c-h1".
     */
    public void sendMsg(String body, String user) {
        byte[] payload = (topicName + ":" + body).getBytes();
        MqttMessage message = new MqttMessage(payload);
        message.setQos(2);
        message.setRetained(false);
        synchronized (outgoingMsgBuf) {
            outgoingMsgBuf.add(new MyMessage(user == null ? (username + match) : (username + user), message));
        }
        synchronized (outMsgThread) {
            outMsgThread.notify();
        }
    }

    /**
     * The payload is the text "<topicName>:<header>" followed directly by the raw frame bytes. If
     * the caller uses QoS 0, the receiver's messageArrived treats it as media.
     */
    public void sendFrame(String header, byte[] frame, int qos) {
        if (isWebViewer) {
            return;
        }
        byte[] tmp = (topicName + ":" + header).getBytes();
        byte[] payload = new byte[tmp.length + frame.length];
        System.arraycopy(tmp, 0, payload, 0, tmp.length);
        System.arraycopy(frame, 0, payload, tmp.length, frame.length);

        MqttMessage message = new MqttMessage(payload);
        message.setQos(qos);
        message.setRetained(false);
        synchronized (outgoingMsgBuf) {
            outgoingMsgBuf.add(new MyMessage(username + match, message));
        }
        synchronized (outMsgThread) {
            outMsgThread.notify();
        }
    }

    /**
     * Stops the outgoing thread first so nothing more is queued for publishing. It then publishes
     * a retained "off", disconnects and shuts down the executor on a helper thread, waiting up to
     * 2 seconds for it.
     */
    public void disconnect() {
        outMsgThread.close();
        synchronized (outMsgThread) {
            outMsgThread.notify();
        }
        if ((client != null) && (client.isConnected())) {
            Thread disconnect_thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    if (isCamera) {
                        publish(username + "/camera" + "/all", topicName + ":" + "off", 2, true);
                    } else {
                        publish(username + "/viewer" + "/all", topicName + ":" + "off", 2, true);
                    }
                    try {
                        client.disconnect();
                        client.close();
                    } catch (MqttException e) {
                    }
                    scheduledExecutor.shutdown();
                }
            });
            disconnect_thread.start();
            LogManager.d(TAG, "disconnect now");
            try {
                disconnect_thread.join(2000);
                LogManager.d(TAG, "disconnected");
            } catch (InterruptedException e) {
                LogManager.e(TAG, "MQTT disconnect timeout: " + e.getMessage());
            }
            // Cleared only when a connected client was torn down; the peer connection below is
            // closed in every case.
            match = null;
        }
        synchronized (p2pIceList) {
            closePeerConnection();
        }
    }

    /** Closes the WebRTC connection and its frame thread, if there is one; the caller holds p2pIceList. */
    private void closePeerConnection() {
        // Does nothing when there is no manager. p2pManager is set to null only if finalize
        // returns normally; anything it throws is swallowed.
        if (p2pManager != null) {
            webRTCConnected = false;
            if (getMessageThread != null) {
                getMessageThread.close();
            }
            try {
                p2pManager.finalize();
                p2pManager = null;
            } catch (Throwable t) {
            }
        }
    }

    /****************************************************************
     * Methods to implement the MqttCallback interface
     ****************************************************************/

    /*
     * Called when delivery for a message has been completed, and all
     * acknowledgments have been received
     */
    public void deliveryComplete(IMqttDeliveryToken token) {
    }

    /**
     * from is the username owning the topic, the text before the first "/"; for example
     * "<username>/camera/all" gives "<username>".
     */
    @Override
    public void messageArrived(String topic, MqttMessage msg) throws Exception {
        // Called when a message has been received from the MQTT server

        String from = topic.substring(0, topic.indexOf("/"));

        synchronized (msgBuf) {
            // Nothing is parsed while no listener is set. addListener later replays these messages
            // through handleMessage, media included.
            if (listener == null) {
                msgBuf.add(new MyMessage(from, msg));
                return;
            }

            if (msg.getQos() == 0) {
                // Media payloads have the form "<senderTopic>:<command>-<data>". The command ends
                // at the first '-' after the colon, and since string positions are used as byte
                // offsets the header must be single-byte text.
                byte[] payload = msg.getPayload();
                String tmpstr = new String(payload);
                String user = tmpstr.substring(0, tmpstr.indexOf(":"));
                for (int i = tmpstr.indexOf(":") + 1; i < payload.length; i++) {
                    if (payload[i] == '-') {
                        String command = tmpstr.substring(tmpstr.indexOf(":") + 1, i);
                        byte[] data = new byte[payload.length - i - 1];
                        System.arraycopy(payload, i + 1, data, 0, payload.length - i - 1);
                        // The tests run in this order, so a command containing "a" is treated as
                        // audio even if it also contains "p". Audio and image data are accepted
                        // only on a viewer and only from match; a null match throws inside
                        // compareToIgnoreCase, and that exception is caught so the data is
                        // dropped.
                        if (command.contains("a")) {
                            try {
                                if (user.compareToIgnoreCase(match) == 0 && isCamera != true && listener != null) {
                                    UserService.newAudioDataFromXMPP(data);
                                }
                            } catch (java.lang.NullPointerException e) {
                            }
                        } else if (command.contains("p")) {
                            try {
                                if (user.compareToIgnoreCase(match) == 0 && isCamera != true && listener != null) {
                                    UserService.newImageDataFromXMPP(data);
                                }
                            } catch (java.lang.NullPointerException e) {
                            }
                        } else if (command.contains("tw")) {
                            if (twAudioDecoder != null) {
                                twAudioDecoder.receivedAudioRawData(data);
                            }
                        }
                        break;
                    }
                }
            } else {
                handleMessage(from, msg);
            }
        }
    }

    public void connectionLost(Throwable cause) {
        LogManager.d(TAG, "Connection lost!" + cause);
        // Marks the loss before anything else so OutgoingMsgThread and reconnect do not call this
        // method again.
        mqttStatus = 2;
        synchronized (outgoingMsgBuf) {
            outgoingMsgBuf.clear();
        }
        outMsgThread.close();
        synchronized (outMsgThread) {
            outMsgThread.notify();
        }
        // The old thread stops because of close and because of its monitor check, and the new
        // thread begins on an empty queue.
        outMsgThread = new OutgoingMsgThread();
        outMsgThread.start();
        if (udpClient != null) {
            udpClient.CloseSocket();
        }
        // Blocks the calling thread, retrying every 10 seconds until the client reports connected.
        // Each retry passes false, so reconnection always uses the ssl URI whatever transport was
        // used before.
        while (!client.isConnected()) {
            try {
                Thread.sleep(10000);
                connect(sharedToList, false);
            } catch (InterruptedException e) {
            }
        }

    }

    /**
     * Always publishes on the viewer presence topic, as a retained "off", whatever role this
     * device has.
     */
    public void sendOffline() {
        publish(username + "/viewer" + "/all", topicName + ":" + "off", 2, true);
    }

    public void sendOnline() {
        publish(username + "/viewer" + "/all", topicName + ":" + "on_" + EncryptUtil.createMapping(username.substring(0, username.indexOf("@"))), 2, true);
    }

    /**
     * Parses "<senderTopic>:<body>" and ignores payloads with no colon. A body without '-' is a
     * presence notice, and anything else is split into a command and a value and dispatched.
     */
    private void handleMessage(String from, MqttMessage msg) {
        String payload = new String(msg.getPayload());
        int index = payload.indexOf(":");
        if (index == -1) {
            return;
        }
        String user = payload.substring(0, index);
        String commBody = payload.substring(index + 1);
        LogManager.d(TAG, "handleMessge: from = " + user + " body = " + commBody);
        String command;
        String value;
        if (commBody.contains("-") != true) {
            if (isCamera) {
                if (user.contains("/viewer")) {
                    if (commBody.contains("on")) {
                        // Checks a viewer's "on_<token>": createPassword of the text after "_"
                        // must equal from up to "@". On success the camera replies "on" directly
                        // to that viewer and remembers it as onlineResource.
                        if (EncryptUtil.createPassword(commBody.substring(commBody.indexOf("_") + 1)).compareTo(from.substring(0, from.indexOf("@"))) == 0) {
                            LogManager.d(TAG, "" + user + " is available");
                            sendMsg("on", user);
                            onlineResource = user;

                        } else {
                            LogManager.e(TAG, "Token does not match username");
                        }
                    } else if (commBody.compareTo("off") == 0) {
                        // A viewer going offline ends the pairing only if it was the current
                        // match: the UDP socket is closed and EVENT_MATCH_UNAVAILABLE is raised.
                        synchronized (matchLock) {
                            if ((match != null) && (match.compareToIgnoreCase(user) == 0)) {
                                match = null;
                                udpClient.CloseSocket();
                                if (listener != null) {
                                    listener.handleCommEvents(EVENT_MATCH_UNAVAILABLE, null, null);
                                }
                                matchAvalable = false;
                            }
                        }
                        if ((onlineResource != null) && (onlineResource.compareToIgnoreCase(user) == 0)) {
                            onlineResource = null;
                        }
                    }
                }
            } else {
                if (user.contains("/camera")) {
                    if (commBody.compareTo("on") == 0) {
                        synchronized (cameraList) {
                            // When a camera comes online the viewer sends its FCM token if it has
                            // one. If a listener is set it also sends the handshake, "c-hey:" for
                            // a home listener and "c-hi:" otherwise, with a mapping of the camera
                            // id from its "_" onward, and takes this camera as match when none is
                            // set.
                            cameraList.add(user);
                            LogManager.d(TAG, cameraList.toString());
                            if (appPrefs.getFcmToken() != null) {
                                sendMsg("fcm_bg-" + appPrefs.getFcmToken(), user);
                            }
                            if (listener != null) {
                                String connect_mapping = EncryptUtil.createMapping(user.substring(user.indexOf("_")));
                                if (listener instanceof HomeActivity.HomeActivityEventListner) {
                                    sendMsg("c-hey:" + connect_mapping, user);
                                } else {
                                    sendMsg("c-hi:" + connect_mapping, user);
                                }
                                if (match == null) {
                                    synchronized (matchLock) {
                                        match = user;
                                    }
                                } else if (match.compareTo(user) != 0) {
                                }
                            }
                        }
                    } else if (commBody.compareTo("off") == 0) {
                        synchronized (cameraList) {
                            cameraList.remove(user);
                            System.out.println(cameraList.toString());
                        }
                        if (listener != null) {
                            listener.handleCommEvents(EVENT_CAMERA_UNAVAILABLE, user, null);
                        }
                        if (homeListener != null) {
                            homeListener.handleCommEvents(EVENT_CAMERA_UNAVAILABLE, user, null);
                        }
                        // Only the current match going offline clears the pairing and closes the
                        // UDP socket; other cameras are just removed from the list.
                        if ((match != null) && (user.compareToIgnoreCase(match) == 0)) {
                            matchAvalable = false;
                            synchronized (matchLock) {
                                match = null;
                            }
                            udpClient.CloseSocket();
                        }
                    }
                }
            }
            return;
        }

        // Splits at the first '-'. For example, "c-s1" gives command "c" and value "s1", and
        // "fcm_bg-XYZ" gives command "fcm_bg" and value "XYZ".
        command = commBody.substring(0, commBody.indexOf("-"));
        value = commBody.substring(commBody.indexOf("-") + 1);

        if (command.equals("c")) {

            // Values under "c" are checked in this order, mostly with contains, so the order
            // decides which branch handles a value that would pass several of the tests.
            if (value.contains(";") == true) {
                if (isCamera != true) {
                    if (listener != null) {
                        if (listener instanceof HomeActivity.HomeActivityEventListner) {
                            listener.handleCommEvents(EVENT_UI_CONTROL, payload, null);
                        } else {
                            listener.handleCommEvents(EVENT_UI_CONTROL, value, null);
                        }
                    }
                }
            } else if (value.equals("s1") || value.equals("s0")) {
                if (user.contains("viewer")) {
                    if (isCamera == true) {
                        if (listener != null) {
                            listener.handleCommEvents(EVENT_SURVEILLANCE, value, null);
                            LogManager.d(TAG, "Cam EVENT_SURVEILLANCE " + value);
                        }
                    }
                } else if (user.contains("camera") && !isCamera) {
                    if (listener != null) {
                        listener.handleCommEvents(EVENT_SURVEILLANCE, value, null);
                        LogManager.d(TAG, "User EVENT_SURVEILLANCE " + value);
                    }
                }
            } else if (value.contains("n")) {
                if (user.contains("viewer")) {
                    if (isCamera == true) {
                        if (listener != null) {
                            listener.handleCommEvents(EVENT_NIGHT_MODE, value, null);
                            LogManager.d(TAG, "Cam EVENT_NIGHT_MODE " + value);
                        }
                    }
                } else if (user.contains("camera")) {
                    if (isCamera != true) {
                        if (listener != null) {
                            listener.handleCommEvents(EVENT_NIGHT_MODE, value, null);
                            LogManager.d(TAG, "User EVENT_NIGHT_MODE " + value);
                        }
                    }
                }
            } else if (value.contains("hi:")) {
                if (user.contains("viewer")) {
                    // The camera accepts "hi:" only if createPassword of the value from its colon
                    // onward equals its deviceID from "_" onward. On success it pairs with the
                    // viewer, resets and retests UDP, and rebuilds the peer connection.
                    String ssid = EncryptUtil.createPassword(value.substring(value.indexOf(":")));
                    if (ssid.compareTo(deviceID.substring(deviceID.indexOf("_"))) == 0) {
                        if (isCamera == true) {
                            if (listener != null) {
                                match = user;
                                matchAvalable = true;
                                listener.handleCommEvents(EVENT_MATCH_AVAILABLE, null, null);
                                if (udpClient.comStatus != 0) {
                                    udpClient.CloseSocket();
                                }
                                isWebViewer = false;
                                udpClient.StunTest();
                                synchronized (p2pIceList) {
                                    closePeerConnection();
                                    // The frame thread is started before the manager is created so
                                    // that dataChannelObserver.onMessage always has a queue. SDP
                                    // and candidates that arrived earlier are then applied, and
                                    // the pending copies are cleared.
                                    getMessageThread = new GetMessage();
                                    getMessageThread.start();
                                    p2pManager = new PeerConnectionManager(this, isCamera, context);
                                    if (p2pSdp != null) {
                                        p2pManager.setSDP(p2pSdp);
                                        p2pSdp = null;
                                    }

                                    if (!p2pIceList.isEmpty()) {
                                        for (String candidate : p2pIceList) {
                                            p2pManager.setCandidate(candidate);
                                        }
                                        p2pIceList.clear();
                                    }
                                }
                                LogManager.d(TAG, "Cam EVENT_MATCH_AVAILABLE " + value);
                            }
                        }
                    } else {
                        LogManager.e(TAG, "Token mismatch");
                    }
                }
            } else if (value.contains("hiweb:")) {
                if (user.contains("viewer")) {
                    String ssid = EncryptUtil.createPassword(value.substring(value.indexOf(":")));
                    if (ssid.compareTo(deviceID.substring(deviceID.indexOf("_"))) == 0) {
                        if (isCamera == true) {
                            if (listener != null) {
                                match = user;
                                matchAvalable = true;
                                listener.handleCommEvents(EVENT_MATCH_AVAILABLE, null, null);
                                if (udpClient.comStatus != 0) {
                                    udpClient.CloseSocket();
                                }
                                // Same pairing as "hi:" but for a web viewer: no STUN test is run,
                                // and isWebViewer changes how frames and p2p data are sent.
                                isWebViewer = true;
                                synchronized (p2pIceList) {
                                    closePeerConnection();
                                    getMessageThread = new GetMessage();
                                    getMessageThread.start();
                                    p2pManager = new PeerConnectionManager(this, isCamera, context);
                                    if (p2pSdp != null) {
                                        p2pManager.setSDP(p2pSdp);
                                        p2pSdp = null;
                                    }

                                    if (!p2pIceList.isEmpty()) {
                                        for (String candidate : p2pIceList) {
                                            p2pManager.setCandidate(candidate);
                                        }
                                        p2pIceList.clear();
                                    }
                                }
                                LogManager.d(TAG, "Cam EVENT_MATCH_AVAILABLE " + value);
                            }
                        }
                    }
                }
            } else if (value.contains("hey:")) {
                // The home-screen handshake records the viewer, pairs with it and reports it as
                // backgrounded ("h1"), without any UDP or WebRTC setup.
                if (user.contains("viewer")) {
                    isWebViewer = false;
                    onlineResource = user;
                    String ssid = EncryptUtil.createPassword(value.substring(value.indexOf(":")));
                    if (ssid.compareTo(deviceID.substring(deviceID.indexOf("_"))) == 0) {
                        if (isCamera == true) {
                            if (listener != null) {
                                match = user;
                                matchAvalable = true;
                                listener.handleCommEvents(EVENT_MATCH_AVAILABLE, null, null);
                                listener.handleCommEvents(EVENT_USER_BACKGROUND, "h1", null);
                            }
                        }
                    }
                }
            } else if (value.equals("h1") || value.equals("h0")) {
                if (user.contains("viewer")) {
                    if (isCamera == true) {
                        if (listener != null) {
                            listener.handleCommEvents(EVENT_USER_BACKGROUND, value, null);
                            LogManager.d(TAG, "Cam EVENT_USER_BACKGROUND " + value);
                        }
                    }
                }
            } else if (value.equals("l0") || value.equals("l1")) {
                if (user.contains("viewer")) {
                    if (isCamera == true) {
                        if (listener != null) {
                            listener.handleCommEvents(EVENT_FLASHLIGHT, value, null);
                            LogManager.d(TAG, "user sent EVENT_FLASHLIGHT " + value);
                        }
                    }
                } else if (user.contains("camera")) {
                    if (!isCamera) {
                        if (listener != null) {
                            listener.handleCommEvents(EVENT_FLASHLIGHT, value, null);
                            LogManager.d(TAG, "cam sent EVENT_FLASHLIGHT " + value);
                        }
                    }
                }
            } else if (value.equals("rc")) {
                if (user.contains("viewer")) {
                    if (isCamera == true) {
                        if (listener != null) {
                            listener.handleCommEvents(EVENT_REVERSE_CAMERA, value, null);
                            LogManager.d(TAG, "user sent EVENT_REVERSE_CAMERA " + value);
                        }
                    }
                }
            } else if (value.equals("r0") || value.equals("r1")) {
                if (user.contains("viewer")) {
                    if (isCamera == true) {
                        if (listener != null) {
                            listener.handleCommEvents(EVENT_RECORDING, value, null);
                            LogManager.d(TAG, "user sent EVENT_RECORDING " + value);
                        }
                    }
                } else if (user.contains("camera")) {
                    if (isCamera != true) {
                        if (listener != null) {
                            listener.handleCommEvents(EVENT_RECORDING, value, null);
                            LogManager.d(TAG, "cam sent EVENT_RECORDING " + value);
                        }
                    }
                }
            } else if (value.equals("focus")) {
                if (user.contains("viewer")) {
                    if (isCamera == true) {
                        if (listener != null) {
                            listener.handleCommEvents(EVENT_MANUAL_FOCUS, value, null);
                        }
                    }
                }
            }
            else if (value.contains("zm")) {
                if (user.contains("camera")) {
                    if (isCamera != true) {
                        if (listener != null) {
                            listener.handleCommEvents(EVENT_ZOOM_CAMERA, value, null);
                        }
                    }
                }
                else if(user.contains("viewer")){
                    if (isCamera == true) {
                        if (listener != null) {
                            listener.handleCommEvents(EVENT_ZOOM_CAMERA, value, null);
                        }
                    }
                }
            }
            else if (value.contains("mdz:")) {
                if (user.contains("camera")) {
                    if (isCamera != true) {
                        if (listener != null) {
                            listener.handleCommEvents(EVENT_MOTION_DETECTION_WITH_MASK, value, null);
                        }
                    }
                }
                else if(user.contains("viewer")){
                    if (isCamera == true) {
                        if (listener != null) {
                            listener.handleCommEvents(EVENT_MOTION_DETECTION_WITH_MASK, value, null);
                        }
                    }
                }
            }
        } else if (command.contains("jpg")) {
            if (listener instanceof HomeActivity.HomeActivityEventListner) {
                // The command is "jpg<size>", and the image begins after "<senderTopic>:" and
                // "jpg<size>-". For example, with index 10 and command "jpg5120", 5120 bytes are
                // copied from byte offset 10 + 7 + 2 = 19.
                int imageSize = Integer.valueOf(command.substring(3));
                byte[] jpg = new byte[imageSize];
                System.arraycopy(msg.getPayload(), index + command.length() + 2, jpg, 0, imageSize);
                listener.handleCommEvents(EVENT_HD_PREVIEW_IMAGE, payload, jpg);
            }
        } else if (command.equals("s")) {
            if (isCamera != true) {
                if (listener != null) {
                    if (listener instanceof HomeActivity.HomeActivityEventListner) {
                        listener.handleCommEvents(EVENT_CAMERA_IMAGE_SIZE, payload, null);
                    } else {
                        // On a viewer, "s-" from the matched camera completes pairing: UDP is
                        // reset and retested and the peer connection is rebuilt, in the same order
                        // as the camera's "hi:" path.
                        if (user.compareTo(match) == 0) {
                            udpClient.CloseSocket();
                            listener.handleCommEvents(EVENT_MATCH_AVAILABLE, null, null);
                            listener.handleCommEvents(EVENT_CAMERA_IMAGE_SIZE, value, null);
                            udpClient.StunTest();

                            synchronized (p2pIceList) {
                                closePeerConnection();
                                getMessageThread = new GetMessage();
                                getMessageThread.start();
                                p2pManager = new PeerConnectionManager(this, isCamera, context);
                                if (p2pSdp != null) {
                                    p2pManager.setSDP(p2pSdp);
                                    p2pSdp = null;
                                }

                                if (!p2pIceList.isEmpty()) {
                                    for (String candidate : p2pIceList) {
                                        p2pManager.setCandidate(candidate);
                                    }
                                    p2pIceList.clear();
                                }
                            }
                        }
                    }
                    LogManager.d(TAG, "User EVENT_CAMERA_IMAGE_SIZE " + command);
                }
            }
        } else if (command.equals("rs")) {
            if (isCamera != true) {
                if (user.compareToIgnoreCase(match) == 0) {
                    if (listener != null) {
                        listener.handleCommEvents(EVENT_REVERSE_CAMERA, value, null);
                    }
                    LogManager.d(TAG, "User EVENT_REVERSE_CAMERA " + command);
                }
            }
        } else if (command.equals("b")) {
            if (isCamera != true) {
                if (listener != null) {
                    listener.handleCommEvents(EVENT_USER_BATTERY_STAT, value, null);
                    LogManager.d(TAG, "User EVENT_USER_BATTERY_STAT " + command);
                }
            }
        } else if (command.equals("m")) {
            if (isCamera != true) {
                if (listener != null) {
                    listener.handleCommEvents(EVENT_USER_MOTION_DETECTED, value, null);
                    LogManager.d(TAG, "User EVENT_MOTION_DETECTED " + command);
                }
            }
        } else if (command.equals("i1")) {
            if (((match != null) && (isCamera != true) && (user.compareToIgnoreCase(match) == 0)) || ((isCamera == true) && (user.contains("viewer")))) {
                // The value has the form "<publicHost>@<port>/<privateHost>@<port>", split at the
                // last "/" and then at the last "@". It is resolved on a new thread because
                // InetAddress.getByName can block on a lookup, and malformed ports or hosts are
                // only logged.
                final String clientAddr = value.substring(0, value.lastIndexOf("/"));
                final String serverAddr = value.substring(value.lastIndexOf("/") + 1);
                Thread getAddr = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            InetAddress publicIP = InetAddress.getByName(clientAddr.substring(0, clientAddr.lastIndexOf("@")));
                            int publicPort = Integer.parseInt(clientAddr.substring(clientAddr.lastIndexOf("@") + 1, clientAddr.length()));
                            udpClient.setPublicEndPoint(publicIP, publicPort);
                            InetAddress privateIP = InetAddress.getByName(serverAddr.substring(0, serverAddr.lastIndexOf("@")));
                            int privatePort = Integer.parseInt(serverAddr.substring(serverAddr.lastIndexOf("@") + 1, serverAddr.length()));
                            udpClient.setPrivateEndPoint(privateIP, privatePort);
                            LogManager.d(TAG, clientAddr + " " + publicPort + " " + serverAddr + " " + privatePort);
                        } catch (final NumberFormatException e) {
                            e.printStackTrace();
                        } catch (UnknownHostException e) {
                            e.printStackTrace();
                        }
                    }
                });
                getAddr.start();
            }
        } else if (command.equals("i0")) {
            if (((match != null) && (isCamera != true) && (user.compareToIgnoreCase(match) == 0)) || (isCamera == true)) {
                // -1 marks the UDP path as failed, which sendP2p treats as unusable, so data goes
                // over the data channel if one is open.
                udpClient.comStatus = -1;
                if (listener != null) {
                    listener.handleCommEvents(EVENT_UDPCONNECTION, "-1", null);
                }
            }
        } else if (command.equals("A0")) {
            LogManager.d(TAG, "sample rate " + value);
            if (twAudioDecoder != null) {
                twAudioDecoder.stop();
                twAudioDecoder = null;
            }
            // The value is the sample rate; any existing decoder is stopped before a new one
            // replaces it.
            twAudioDecoder = new TWAudioDecoder(Integer.parseInt(value));
        } else if (command.equals("A1")) {
            if (twAudioDecoder != null) {
                twAudioDecoder.stop();
                twAudioDecoder = null;
            }
        } else if (command.equals("d")) {
            LogManager.d(TAG, commBody);
        } else if (command.equals("fcm")) {
            if (isCamera) {
                // On a camera, "fcm" is taken only from the current match, whereas "fcm_bg" below
                // is taken from any sender.
                if (match != null) {
                    if (user.compareToIgnoreCase(match) == 0) {
                        if (listener != null) {
                            listener.handleCommEvents(EVENT_GCMID, value, null);
                        }
                        LogManager.d(TAG, "FCM Regid = " + value);
                    }
                }
            }
        } else if (command.equals("fcm_bg")) {
            if (isCamera) {
                if (listener != null) {
                    listener.handleCommEvents(EVENT_GCMID, value, null);
                }
                LogManager.d(TAG, "FCM Regid = " + value);
            }
        } else if (command.equals("set")) {
            if (listener != null) {
                if (listener instanceof HomeActivity.HomeActivityEventListner) {
                    listener.handleCommEvents(EVENT_CAMERA_SETTINGS, payload, null);
                } else {
                    listener.handleCommEvents(EVENT_CAMERA_SETTINGS, value, null);
                }
            }
            LogManager.d(TAG, "new camera settings = " + value);
        } else if (command.equals("ice1")) {
            // SDP from the current match goes straight to the manager if one exists; otherwise it
            // waits in p2pSdp until the next pairing creates one.
            if (user.compareTo(match) == 0) {
                synchronized (p2pIceList) {
                    if (p2pManager != null) {
                        p2pManager.setSDP(value);
                    } else {
                        p2pSdp = value;
                    }
                }
            }
        } else if (command.equals("ice2")) {
            if (user.compareTo(match) == 0) {
                synchronized (p2pIceList) {
                    if (p2pManager != null) {
                        p2pManager.setCandidate(value);
                    } else {
                        p2pIceList.add(value);
                    }
                }
            }
        }
    }

    /**
     * Runs under the msgBuf lock, so no message can be buffered or dispatched while the listener
     * changes and the buffered messages are replayed in arrival order.
     */
    public void addListener(EventListener ml) {
        synchronized (msgBuf) {
            if (listener instanceof HomeActivity.HomeActivityEventListner) {
                if (!(ml instanceof HomeActivity.HomeActivityEventListner)) {
                    homeListener = ml;
                } else {
                    homeListener = null;
                }
            } else {
                homeListener = null;
            }
            listener = ml;
            for (MyMessage msg : msgBuf) {
                handleMessage(msg.topic, msg.msg);
            }
            msgBuf.clear();
        }
    }

    public void removeListener() {
        // From now on, arriving messages are buffered again until addListener is called.
        listener = null;
    }

    @Override
    public void setInternetConnectivity(boolean hasInternet) {
        this.hasInternet = hasInternet;
    }

    public String getMatch() {
        return match;
    }

    /**
     * Sends "c-h1" to the current match first, then pairs with the first camera in the set whose
     * topic contains name and sends it "c-hi:<mapping>". If no camera matches, match stays as it
     * was.
     */
    public void switchCamera(String name) {
        String match;
        LogManager.d(TAG, "switchCamera " + name);
        sendMsg("c-h1", null);
        for (Iterator<String> i = cameraList.iterator(); i.hasNext(); ) {
            match = i.next();
            if (match.contains(name) == true) {
                synchronized (matchLock) {
                    this.match = match;
                    sendMsg("c-hi:" + EncryptUtil.createMapping(match.substring(match.indexOf("_"))), this.match);
                }
                break;
            }
        }
    }

    public HashSet<String> getAllCameraNames() {
        // Returns the live set that handleMessage changes under its own lock, not a copy.
        return cameraList;
    }

    public WifiManager getWiFiManager() {
        return wifiManager;
    }

    public EventListener getEventListener() {
        return listener;
    }

    public boolean isCamera() {
        return isCamera;
    }

    public void newTWAudioData(byte[] data) {
        if (twAudioDecoder != null) {
            twAudioDecoder.receivedAudioRawData(data);
        }
    }

    /**
     * 7 means the WebRTC data channel is open; otherwise the UDP client's status is returned, or 0
     * when there is no UDP client.
     */
    public int getP2PComStatus() {
        if (webRTCConnected) {
            return 7;
        } else if (udpClient != null) {
            return udpClient.comStatus;
        } else {
            return 0;
        }
    }

    /**
     * Publishes queued messages one by one in FIFO order, retrying each every 100 ms until it is
     * sent, the thread is stopped, or the broker connection is found to be lost.
     */
    private class OutgoingMsgThread extends Thread {

        private boolean stopped = false;

        public void run() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY);
            while (!stopped) {
                // wait() waits on this thread object, but the monitor held is whatever
                // outMsgThread refers to now. Once connectionLost has replaced the field, the two
                // differ, so wait throws IllegalMonitorStateException and the old thread stops.
                synchronized (outMsgThread) {
                    try {
                        if (outgoingMsgBuf.isEmpty()) wait();
                    } catch (InterruptedException e) {

                    } catch (IllegalMonitorStateException e) {
                        // this thread has been replaced by a new one
                        stopped = true;
                        continue;
                    }
                }
                while ((!outgoingMsgBuf.isEmpty())) {
                    MyMessage msg;
                    synchronized (outgoingMsgBuf) {
                        msg = outgoingMsgBuf.get(0);
                        outgoingMsgBuf.remove(0);
                    }
                    // A message with no destination is dropped, since publishing cannot proceed
                    // without a topic.
                    if (msg.topic == null)
                        continue;
                    boolean isDisconnected = true;
                    do {
                        try {
                            LogManager.d(TAG, "Publishing to topic \"" + msg.topic + "\" msg: " + msg.msg);
                            client.publish(msg.topic, msg.msg);
                            isDisconnected = false;
                        } catch (MqttPersistenceException e) {
                            e.printStackTrace();
                        } catch (MqttException e) {
                            LogManager.e(TAG, "publish failed", e);
                            // When the client has disconnected, this message is dropped and
                            // connectionLost is called, which blocks this thread until the client
                            // reconnects. A null client throws NullPointerException, which is
                            // caught and retried.
                            if (!client.isConnected()) {
                                if (mqttStatus != 2) {
                                    connectionLost(null);
                                }
                                break;
                            }
                        } catch (NullPointerException e) {
                        }
                        if (isDisconnected) {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                            }
                        }
                    }
                    while (isDisconnected && (!stopped));
                }
            }
        }

        public void close() {
            stopped = true;
        }
    }

    /**
     * Holds p2pIceList so the manager cannot be swapped during a send. For a non-web viewer UDP is
     * preferred when its status is 3 or 4, with the data channel as fallback. The viewer writes to
     * receiveChannel and the camera to sendChannel.
     */
    public void sendP2p(byte[] data) {
        synchronized (p2pIceList) {
            if (isWebViewer) {
                if (webRTCConnected) {
                    if (!isCamera) {
                        p2pManager.receiveChannel.send(new DataChannel.Buffer(java.nio.ByteBuffer.wrap(data), false));
                    } else {
                        // For web viewers the camera sends Base64 text without padding instead of
                        // raw bytes.
                        byte[] encoded_data = android.util.Base64.encodeToString(data, android.util.Base64.NO_PADDING).getBytes();
                        p2pManager.sendChannel.send(new DataChannel.Buffer(java.nio.ByteBuffer.wrap(encoded_data), false));
                    }
                }
            } else {
                if ((udpClient.comStatus == 3) || (udpClient.comStatus == 4)) {
                    udpClient.sendUDPPacket(data);
                } else if (webRTCConnected) {
                    if (!isCamera) {
                        p2pManager.receiveChannel.send(new DataChannel.Buffer(java.nio.ByteBuffer.wrap(data), false));
                    } else {
                        p2pManager.sendChannel.send(new DataChannel.Buffer(java.nio.ByteBuffer.wrap(data), false));
                    }
                }
            }
        }
    }

    public String getSelfId() {
        return deviceID;
    }

    public void reconnect() {
        if (mqttStatus != 2) {
            connectionLost(null);
        }
    }

    public String getOnlineViewer() {
        return onlineResource;
    }

    public DataChannel.Observer getDataChannelObserver() {
        return dataChannelObserver;
    }

    public class MyMessage {
        public String topic;
        public MqttMessage msg;

        MyMessage(String topic, MqttMessage msg) {
            this.topic = topic;
            this.msg = msg;
        }
    }

    /**
     * Tracks whichever channel this role writes to: sendChannel on the camera and receiveChannel
     * on the viewer. On OPEN it sets webRTCConnected, and the camera sends a greeting; on CLOSED
     * it clears the flag and stops the frame thread.
     */
    public DataChannel.Observer dataChannelObserver = new DataChannel.Observer() {
        @Override
        public void onStateChange() {
            LogManager.d(TAG, "localDataChannelObserver onStateChange() " + (isCamera ? p2pManager.sendChannel.state().name() : p2pManager.receiveChannel.state().name()));
            if (!isCamera) {
                if (p2pManager.receiveChannel.state() == DataChannel.State.OPEN) {
                    webRTCConnected = true;
                } else if (p2pManager.receiveChannel.state() == DataChannel.State.CLOSED) {
                    if (p2pManager != null) {
                        webRTCConnected = false;
                        if (getMessageThread != null) {
                            getMessageThread.close();
                        }
                    }
                }
            } else {
                if (p2pManager.sendChannel.state() == DataChannel.State.OPEN) {
                    webRTCConnected = true;
                    ByteBuffer data = ByteBuffer.wrap("peer connection is successful".getBytes());
                    p2pManager.sendChannel.send(new DataChannel.Buffer(data, false));
                } else if (p2pManager.sendChannel.state() == DataChannel.State.CLOSED) {
                    if (p2pManager != null) {
                        webRTCConnected = false;
                        if (getMessageThread != null) {
                            getMessageThread.close();
                        }
                    }
                }
            }
        }

        @Override
        public void onBufferedAmountChange(long l) {

        }

        @Override
        public void onMessage(DataChannel.Buffer buffer) {
            // Copies exactly limit() bytes out of the buffer into the GetMessage queue, then wakes
            // that thread; getMessageThread must already exist, which every setup path ensures.
            byte[] data = new byte[buffer.data.limit()];
            buffer.data.get(data);
            synchronized (getMessageThread.receivedFrames) {
                getMessageThread.receivedFrames.add(data);
            }
            synchronized (getMessageThread) {
                getMessageThread.notify();
            }
        }
    };

    /**
     * Consumes data-channel messages: 'p' image segments are reassembled into frames, 'a' and 'A'
     * carry audio, and 'r' carries retransmission requests. Frames are delivered in majorId order,
     * and a frame that is still incomplete after one second is dropped.
     */
    private class GetMessage extends Thread {
        private boolean stop = false;
        /**
         * majorId is the frame id of the segment being handled; lastMajorId is the highest id seen
         * so far, and segments of older frames are ignored when the buffer is empty.
         */
        private long majorId = 0;
        private long lastMajorId = 0;
        private int segId = 0;
        private long currentTimeStamp = 0;
        /**
         * Frames being assembled, oldest first and ordered by majorId; only the head frame can be
         * delivered.
         */
        private ArrayList<FrameBuf> frameBufArray = new ArrayList<>();
        public List<byte[]> receivedFrames = Collections.synchronizedList(new LinkedList<byte[]>());

        public void run() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_MORE_FAVORABLE);
            while (!stop) {
                byte[] data = null;
                currentTimeStamp = System.currentTimeMillis();
                if (!frameBufArray.isEmpty()) {
                    // Drop frames that waited longer than a second, delivering the complete ones
                    if (currentTimeStamp - frameBufArray.get(0).ts > 1000) {
                        // Frames that have waited more than 1000 ms are removed from the head:
                        // complete ones are still delivered, and incomplete ones are dropped, so
                        // one late frame cannot hold back the rest for long.
                        while ((frameBufArray.size() > 0) && (currentTimeStamp - frameBufArray.get(0).ts > 1000)) {
                            if (frameBufArray.get(0).missingId.size() <= 0 && frameBufArray.get(0).totalSegments != -1) {
                                if (getEventListener() != null) {
                                    int len = 0;
                                    for (int i1 = 0; i1 < frameBufArray.get(0).totalSegments; i1++) {
                                        len = len + frameBufArray.get(0).bufArray[i1].length;
                                    }
                                    data = new byte[len];
                                    int index = 0;
                                    for (int i1 = 0; i1 < frameBufArray.get(0).totalSegments; i1++) {
                                        System.arraycopy(frameBufArray.get(0).bufArray[i1], 0, data, index, frameBufArray.get(0).bufArray[i1].length);
                                        index = index + frameBufArray.get(0).bufArray[i1].length;
                                    }
                                    getEventListener().handleCommEvents(EVENT_USER_NEW_IMAGE2, null, data);
                                }
                            }
                            frameBufArray.remove(0);
                        }
                    }
                }
                try {
                    data = null;
                    if (receivedFrames.isEmpty()) {
                        synchronized (this) {
                            try {
                                // Rechecks under this monitor so a notify from onMessage or close
                                // between the isEmpty test and wait is not missed.
                                if (receivedFrames.isEmpty() && !stop) this.wait();
                            } catch (InterruptedException e) {

                            }
                        }
                    } else {
                        synchronized (receivedFrames) {
                            data = receivedFrames.get(0);
                            receivedFrames.remove(0);
                        }
                    }
                    if (data == null)
                        continue;

                    // For example, "p42:1_3-<bytes>" is segment 1 of frame 42, which has 3
                    // segments. A header that fails to parse sets majorId to 0, and such a segment
                    // is normally discarded.
                    if (data[0] == 'p') {
                        // Frame segment: "p<majorId>:<segId>_<totalSegments>-<data>"
                        for (int i1 = 1; i1 < data.length; i1++) {
                            if (data[i1] == '-') {
                                byte[] tmp = new byte[i1];
                                System.arraycopy(data, 0, tmp, 0, i1);
                                String header = new String(tmp, "UTF-8");
                                byte[] imageBuf = new byte[data.length - i1 - 1];
                                System.arraycopy(data, i1 + 1, imageBuf, 0, data.length - i1 - 1);
                                try {
                                    majorId = Long.parseLong(header.substring(1, header.indexOf(":")));
                                    segId = Integer.parseInt(header.substring(header.indexOf(":") + 1, header.indexOf("_")));
                                } catch (NumberFormatException e) {
                                    majorId = 0;
                                }
                                if (frameBufArray.size() == 0) {
                                    if (majorId > lastMajorId) {
                                        int segments = Integer.parseInt(header.substring(header.indexOf("_") + 1));
                                        FrameBuf frameBuf = new FrameBuf(System.currentTimeMillis(), majorId, segments);
                                        frameBufArray.add(frameBuf);
                                        frameBufArray.get(frameBufArray.size() - 1).setData(imageBuf, segId);
                                    }
                                } else {
                                    // A segment for a frame no newer than the newest buffered one
                                    // is stored in its matching FrameBuf, which learns its segment
                                    // count if it was a placeholder. A segment whose frame is not
                                    // found is dropped.
                                    if (frameBufArray.get(frameBufArray.size() - 1).majorId >= majorId) {
                                        for (int i = 0; i < frameBufArray.size(); i++) {
                                            if (frameBufArray.get(i).majorId == majorId) {
                                                if (frameBufArray.get(i).totalSegments == -1) {
                                                    int segments = Integer.parseInt(header.substring(header.indexOf("_") + 1));
                                                    frameBufArray.get(i).setTotalSegments(segments);
                                                }
                                                frameBufArray.get(i).setData(imageBuf, segId);
                                                break;
                                            }
                                        }
                                    } else {

                                        // A newer frame means the newest buffered one should be
                                        // complete, so each segment it still lacks is requested as
                                        // "r1-<majorId>:<segId>".
                                        if ((!frameBufArray.get(frameBufArray.size() - 1).missingId.isEmpty()) && (frameBufArray.get(frameBufArray.size() - 1).totalSegments != -1)) {
                                            for (int i = 0; i < frameBufArray.get(frameBufArray.size() - 1).missingId.size(); i++) {

                                                String request = "r1-" + frameBufArray.get(frameBufArray.size() - 1).majorId + ":" + String.valueOf(frameBufArray.get(frameBufArray.size() - 1).missingId.get(i));
                                                sendP2p(request.getBytes());
                                            }
                                        }
                                        // Skipped ids get placeholder frames and an "r0-<id>"
                                        // request each. For example, if the newest buffered frame
                                        // is 40 and frame 43 arrives, placeholders 41 and 42 are
                                        // added and "r0-41" and "r0-42" are sent.
                                        if ((majorId - frameBufArray.get(frameBufArray.size() - 1).majorId) > 1) {
                                            long interval = majorId - frameBufArray.get(frameBufArray.size() - 1).majorId - 1;
                                            long lastBufferedMajorId = frameBufArray.get(frameBufArray.size() - 1).majorId;
                                            for (int i = 1; i <= interval; i++) {
                                                long id = i + lastBufferedMajorId;
                                                FrameBuf frameBuf = new FrameBuf(System.currentTimeMillis(), id);
                                                frameBufArray.add(frameBuf);
                                                String request = "r0-" + id;
                                                sendP2p(request.getBytes());
                                            }
                                        }
                                        int segments = Integer.parseInt(header.substring(header.indexOf("_") + 1));
                                        FrameBuf frameBuf = new FrameBuf(System.currentTimeMillis(), majorId, segments);
                                        frameBufArray.add(frameBuf);
                                        frameBufArray.get(frameBufArray.size() - 1).setData(imageBuf, segId);
                                    }
                                }

                                if (majorId > lastMajorId) {
                                    lastMajorId = majorId;
                                }

                                // Delivers complete frames from the head in order; an incomplete
                                // head frame holds back later ones until the one-second timeout
                                // removes it.
                                while ((frameBufArray.size() > 0) && (frameBufArray.get(0).missingId.isEmpty()) && (frameBufArray.get(0).totalSegments != -1)) {
                                    if (getEventListener() != null) {
                                        int len = 0;
                                        for (int i = 0; i < frameBufArray.get(0).totalSegments; i++) {
                                            len = len + frameBufArray.get(0).bufArray[i].length;
                                        }
                                        data = new byte[len];
                                        int index = 0;
                                        for (int i = 0; i < frameBufArray.get(0).totalSegments; i++) {
                                            System.arraycopy(frameBufArray.get(0).bufArray[i], 0, data, index, frameBufArray.get(0).bufArray[i].length);
                                            index = index + frameBufArray.get(0).bufArray[i].length;
                                        }
                                        getEventListener().handleCommEvents(EVENT_USER_NEW_IMAGE2, null, data);
                                    }
                                    frameBufArray.remove(0);
                                }
                                break;
                            }
                        }
                    } else if (data[0] == 'a') {
                        // Audio data follows a two-byte prefix that is stripped before the data is
                        // passed on.
                        int len = data.length - 2;
                        byte[] tmp = new byte[len];
                        System.arraycopy(data, 2, tmp, 0, len);
                        if (getEventListener() != null) {
                            getEventListener().handleCommEvents(EVENT_USER_NEW_AUDIO2, null, tmp);
                        }
                    } else if (data[0] == 'r') {
                        // Retransmission requests sent by the peer's frame thread are passed on as
                        // text for the listener to serve.
                        String payload = new String(data, 0, data.length, "UTF-8");
                        if (getEventListener() != null) {
                            getEventListener().handleCommEvents(EVENT_CAM_UDP_RETRY, payload, null);
                        }

                    } else if (data[0] == 'A') {
                        for (int i1 = 1; i1 < data.length; i1++) {
                            if (data[i1] == '-') {
                                int len = data.length - i1 - 1;
                                byte[] tmp = new byte[len];
                                System.arraycopy(data, i1 + 1, tmp, 0, len);
                                newTWAudioData(tmp);
                                break;
                            }
                        }
                    }
                } catch (IOException e) {
                    LogManager.d(TAG, "IOException");
                } catch (java.lang.StringIndexOutOfBoundsException e) {
                }
            }
            frameBufArray.clear();
            synchronized (receivedFrames) {
                receivedFrames.clear();
            }
            LogManager.d(TAG, "stopped");
        }

        /**
         * Synchronized on this thread object, the same monitor run waits on, so notify can end a
         * wait in progress.
         */
        public synchronized void close() {
            stop = true;
            notify();
        }

        /**
         * A frame is complete when missingId is empty and totalSegments is not -1. A placeholder
         * has -1 and an empty missingId, which is why both conditions are checked.
         */
        private class FrameBuf {
            public long majorId = 0;
            public int totalSegments;
            public byte[][] bufArray = null;
            public ArrayList<Integer> missingId = new ArrayList<>();
            public long ts;

            FrameBuf(long currentTs, long majorID) {
                this.ts = currentTs;
                this.majorId = majorID;
                totalSegments = -1;
            }

            /**
             * Starts with all segment ids 0 to totalSegments - 1 missing; for example, 3 segments
             * gives a missingId of [0, 1, 2].
             */
            FrameBuf(long currentTs, long majorID, int totalSegments) {
                this.ts = currentTs;
                this.majorId = majorID;
                this.totalSegments = totalSegments;
                bufArray = new byte[totalSegments][];
                for (int i = 0; i < this.totalSegments; i++) {
                    missingId.add(i);
                }
            }

            /**
             * Fills in a placeholder once its first segment shows the count, allocating storage
             * and marking every segment missing.
             */
            public void setTotalSegments(int totalSegments) {
                this.totalSegments = totalSegments;
                bufArray = new byte[totalSegments][];
                missingId.clear();
                for (int i = 0; i < this.totalSegments; i++) {
                    missingId.add(i);
                }
            }

            /**
             * A duplicate segment replaces the stored bytes, and missingId is left unchanged
             * because the id was already removed. The Integer in missingId is compared to the int
             * by value, and remove(i) removes by position.
             */
            public void setData(byte[] data, int segId) {
                bufArray[segId] = data;
                if (!missingId.isEmpty()) {
                    for (int i = 0; i < missingId.size(); i++) {
                        if (missingId.get(i) == segId) {
                            missingId.remove(i);
                            break;
                        }
                    }
                }
            }
        }
    }

    public boolean isWebrtcConnected() {
        return webRTCConnected;
    }
}
