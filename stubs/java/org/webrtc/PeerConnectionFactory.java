// Stand-in for WebRTC (org.webrtc; the served AAR has only Android natives): PeerConnectionFactory.
// Plain: there is no WebRTC engine here; the connections it makes never connect, so the app falls back
// to UDP or the MQTT broker.
package org.webrtc;

import android.content.Context;

import java.util.List;

public class PeerConnectionFactory {

    /** Reports false: there is no native engine to initialise. */
    public static boolean initializeAndroidGlobals(Context context, boolean initializeAudio,
                                                   boolean initializeVideo, boolean videoHwAcceleration) {
        return false;
    }

    public PeerConnection createPeerConnection(List<PeerConnection.IceServer> iceServers,
                                               MediaConstraints constraints, PeerConnection.Observer observer) {
        return new PeerConnection();
    }
}
