package com.mivelor.manager;

import android.net.wifi.WifiManager;

import java.util.HashSet;

import org.webrtc.DataChannel;

/**
 *
 * Interface of ComManager used for camera/viewer communication
 *
 */
public
interface ComManager{
    String TAG = ComManager.class.getSimpleName();

    int NO_ERROR = 0;
    int ERROR_ALREADY_ONLINE = 1;
    int ERROR_FAILED_TO_CONNECT = 100;
    int ERROR_FAILED_TO_AUTHENTICATE = 3;
    int ERROR_INVALID_USERNAME = 4;

    int EVENT_CONNECTION_CLOSED = 0;
    int EVENT_MATCH_AVAILABLE = 1;
    int EVENT_MATCH_UNAVAILABLE = 2;

    int EVENT_CAMERA_IMAGE_SIZE = 4;

    int EVENT_SURVEILLANCE = 5;
    int EVENT_USER_BATTERY_STAT = 6;
    int EVENT_UDPCONNECTION = 7;

    int EVENT_USER_MOTION_DETECTED = 8;
    int EVENT_USER_BACKGROUND = 9;
    int EVENT_FLASHLIGHT = 10;
    int EVENT_RECONNECTED = 11;
    int EVENT_CAM_UDP_RETRY = 12; // 'r' message received on the p2p channel
    int EVENT_ZOOM_CAMERA = 13;
    int EVENT_CAMERA_SETTINGS = 14;
    int EVENT_MANUAL_FOCUS = 15;
    int EVENT_RECORDING = 16;
    int EVENT_NIGHT_MODE = 17;
    int EVENT_GCMID = 18;
    int EVENT_REVERSE_CAMERA = 19;
    int EVENT_TCP_CONNECTION_ESTABLISHED = 20;
    int EVENT_USER_NEW_IMAGE2 = 21;
    int EVENT_USER_NEW_AUDIO2 = 22;

    int EVENT_CAMERA_UNAVAILABLE = 23;
    int EVENT_ICE_CONNECTED = 24;

    int EVENT_UI_CONTROL = 25;
    int EVENT_MOTION_DETECTION_WITH_MASK = 26;
    int EVENT_RESTART_CAMERA = 27;
    int EVENT_HD_PREVIEW_IMAGE = 28;
    /**
     * Send a message to the other end
     */
    void sendMsg(String body, String user);
    /**
     * tell the other end (or the server) that we are online
     */
    void sendOnline();
    /**
     * tell the other end (or the server) that we are offline
     */
    void sendOffline();
    /**
     * Disconnect from the other end
     */
    void disconnect();
    /**
     * Attempt to reconnect
     */
    void reconnect();
    /**
     * Add an event listener
     * @param eventListener event listener to be added
     */
    void addListener(EventListener eventListener);
    /**
     * @return registered listener through {@link #addListener(EventListener)}
     */
    EventListener getEventListener();
    /**
     * Detach currently registered listener
     */
    void removeListener();
    /**
     * @param lastFrame last image frame
     */
    void sendFrame(String imageOption, byte[] lastFrame, int transmitMode);
    /**
     * send p2p message
     */
    void sendP2p(byte[] data);
    /**
     * @return name of online viewer
     */
    String getOnlineViewer();
    /**
     * @return name of match camera
     */
    String getMatch();
    /**
     * new TW audio data to be handled
     */
    void newTWAudioData(byte[] newData);

    void switchCamera(String cameraOn);
    /**
     * @return true if current device is a camera, false if it is a viewer
     */
    boolean isCamera();
    /**
     * @return own name
     */
    String getSelfId();
    /**
     * @return wifi manager
     */
    WifiManager getWiFiManager();
    /**
     * @param isAvailable indicate if internet is available or not
     */
    void setInternetConnectivity(boolean isAvailable);
    
    /**
     * @return current p2p connection status
     */
    int getP2PComStatus();
    /**
     * @param waitForOnlineStatus True if we should wait until we get the response to know whether camera is available.
     * @return the current connection status
     */
    boolean isOnline(boolean waitForOnlineStatus);
    /**
     * @param sharedToList names of cameras to be connected with.
     */
    int connect(HashSet<String> sharedToList, boolean useTcp);
    /**
     * @return all camera names of this ComManager
     */
    HashSet<String> getAllCameraNames();

    /**
     * @return webrtc already connected
     */
    boolean isWebrtcConnected();

    DataChannel.Observer getDataChannelObserver();
}
