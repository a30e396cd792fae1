// Stand-in for WebRTC (org.webrtc; the served AAR has only Android natives): PeerConnection.
// Working: hands on to dev.onvoid.webrtc's RTCPeerConnection (see PeerConnectionFactory). The app
// passes empty constraints, so offers and answers take the engine's defaults.
package org.webrtc;

import dev.onvoid.webrtc.CreateSessionDescriptionObserver;
import dev.onvoid.webrtc.RTCAnswerOptions;
import dev.onvoid.webrtc.RTCDataChannelInit;
import dev.onvoid.webrtc.RTCIceCandidate;
import dev.onvoid.webrtc.RTCOfferOptions;
import dev.onvoid.webrtc.RTCPeerConnection;
import dev.onvoid.webrtc.RTCSessionDescription;
import dev.onvoid.webrtc.SetSessionDescriptionObserver;

public class PeerConnection {

    private final RTCPeerConnection connection;

    PeerConnection(RTCPeerConnection connection) {
        this.connection = connection;
    }

    /**
     * init is ignored and the channel opens with the engine's default settings, where the library
     * applies the Init's fields.
     */
    public DataChannel createDataChannel(String label, DataChannel.Init init) {
        return new DataChannel(connection.createDataChannel(label, new RTCDataChannelInit()));
    }

    public void createOffer(SdpObserver observer, MediaConstraints constraints) {
        connection.createOffer(new RTCOfferOptions(), created(observer));
    }

    public void createAnswer(SdpObserver observer, MediaConstraints constraints) {
        connection.createAnswer(new RTCAnswerOptions(), created(observer));
    }

    public void setLocalDescription(SdpObserver observer, SessionDescription description) {
        connection.setLocalDescription(description.toEngine(), set(observer));
    }

    public void setRemoteDescription(SdpObserver observer, SessionDescription description) {
        connection.setRemoteDescription(description.toEngine(), set(observer));
    }

    /** Null until a local description is set. */
    public SessionDescription getLocalDescription() {
        RTCSessionDescription description = connection.getLocalDescription();
        return description == null ? null : new SessionDescription(description);
    }

    /**
     * Returns nothing here, where the library's addIceCandidate returns whether the candidate was
     * accepted; an engine failure is not reported to the caller.
     */
    public void addIceCandidate(IceCandidate candidate) {
        connection.addIceCandidate(new RTCIceCandidate(candidate.sdpMid, candidate.sdpMLineIndex, candidate.sdp));
    }

    public void close() {
        connection.close();
    }

    private static CreateSessionDescriptionObserver created(SdpObserver observer) {
        return new CreateSessionDescriptionObserver() {
            @Override
            public void onSuccess(RTCSessionDescription description) {
                observer.onCreateSuccess(new SessionDescription(description));
            }

            @Override
            public void onFailure(String error) {
                observer.onCreateFailure(error);
            }
        };
    }

    private static SetSessionDescriptionObserver set(SdpObserver observer) {
        return new SetSessionDescriptionObserver() {
            @Override
            public void onSuccess() {
                observer.onSetSuccess();
            }

            @Override
            public void onFailure(String error) {
                observer.onSetFailure(error);
            }
        };
    }

    public static class IceServer {
        final String uri;
        final String username;
        final String password;

        public IceServer(String uri) {
            this(uri, "", "");
        }

        public IceServer(String uri, String username, String password) {
            this.uri = uri;
            this.username = username;
            this.password = password;
        }
    }

    /** The engine's states, by the same names. */
    public enum SignalingState {
        STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PR_ANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PR_ANSWER, CLOSED
    }

    public enum IceConnectionState {
        NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED
    }

    public enum IceGatheringState {
        NEW, GATHERING, COMPLETE
    }

    public interface Observer {
        void onSignalingChange(SignalingState state);

        void onIceConnectionChange(IceConnectionState state);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState state);

        void onIceCandidate(IceCandidate candidate);

        /**
         * Never called: the factory forwards no stream events from the engine, whereas the library
         * reports remote streams through these two.
         */
        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();
    }
}
