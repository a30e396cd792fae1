// Stand-in for WebRTC (org.webrtc; the served AAR has only Android natives): PeerConnectionFactory.
// Working: hands on to the served desktop build of WebRTC, dev.onvoid.webrtc:webrtc-java (its Linux
// natives come with it). One engine serves every factory of the process; its audio module is the
// headless one, as the app sends data only and the machine may have no sound device.
package org.webrtc;

import android.content.Context;

import dev.onvoid.webrtc.PeerConnectionObserver;
import dev.onvoid.webrtc.RTCConfiguration;
import dev.onvoid.webrtc.RTCDataChannel;
import dev.onvoid.webrtc.RTCIceCandidate;
import dev.onvoid.webrtc.RTCIceConnectionState;
import dev.onvoid.webrtc.RTCIceGatheringState;
import dev.onvoid.webrtc.RTCIceServer;
import dev.onvoid.webrtc.RTCSignalingState;
import dev.onvoid.webrtc.media.audio.HeadlessAudioDeviceModule;

import java.util.List;

public class PeerConnectionFactory {

    private static dev.onvoid.webrtc.PeerConnectionFactory engine;

    /** Loads the native engine once per process; true when it is there. */
    public static synchronized boolean initializeAndroidGlobals(Context context, boolean initializeAudio,
                                                                boolean initializeVideo, boolean videoHwAcceleration) {
        if (engine == null) {
            engine = new dev.onvoid.webrtc.PeerConnectionFactory(new HeadlessAudioDeviceModule());
        }
        return true;
    }

    /** The one engine stays for the process's next factory. */
    public void dispose() {
    }

    public PeerConnection createPeerConnection(List<PeerConnection.IceServer> iceServers,
                                               MediaConstraints constraints, PeerConnection.Observer observer) {
        RTCConfiguration configuration = new RTCConfiguration();
        for (PeerConnection.IceServer server : iceServers) {
            RTCIceServer iceServer = new RTCIceServer();
            iceServer.urls.add(server.uri);
            iceServer.username = server.username;
            iceServer.password = server.password;
            configuration.iceServers.add(iceServer);
        }
        // the network between the phones as the run sets it (stubs/host Network): -Dhost.udp=off leaves
        // the engine TCP, -Dhost.webrtc=off no path at all
        boolean noPath = "off".equals(System.getProperty("host.webrtc"));
        configuration.portAllocatorConfig.setDisableUdp(noPath || "off".equals(System.getProperty("host.udp"))).setDisableTcp(noPath);
        return new PeerConnection(engine.createPeerConnection(configuration, new PeerConnectionObserver() {
            @Override
            public void onSignalingChange(RTCSignalingState state) {
                observer.onSignalingChange(PeerConnection.SignalingState.valueOf(state.name()));
            }

            @Override
            public void onIceConnectionChange(RTCIceConnectionState state) {
                observer.onIceConnectionChange(PeerConnection.IceConnectionState.valueOf(state.name()));
            }

            @Override
            public void onIceConnectionReceivingChange(boolean receiving) {
                observer.onIceConnectionReceivingChange(receiving);
            }

            @Override
            public void onIceGatheringChange(RTCIceGatheringState state) {
                observer.onIceGatheringChange(PeerConnection.IceGatheringState.valueOf(state.name()));
            }

            @Override
            public void onIceCandidate(RTCIceCandidate candidate) {
                observer.onIceCandidate(new IceCandidate(candidate.sdpMid, candidate.sdpMLineIndex, candidate.sdp));
            }

            @Override
            public void onDataChannel(RTCDataChannel dataChannel) {
                observer.onDataChannel(new DataChannel(dataChannel));
            }

            @Override
            public void onRenegotiationNeeded() {
                observer.onRenegotiationNeeded();
            }
        }));
    }
}
