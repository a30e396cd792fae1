// Stand-in for WebRTC (org.webrtc; the served AAR has only Android natives): PeerConnection.
// Plain: it never connects. Creating an offer or answer and setting a description report failure to
// the SdpObserver; candidates are dropped; the observer never hears anything.
package org.webrtc;

public class PeerConnection {

    private static final String NO_ENGINE = "no WebRTC engine here";

    PeerConnection() {
    }

    public DataChannel createDataChannel(String label, DataChannel.Init init) {
        return new DataChannel();
    }

    public void createOffer(SdpObserver observer, MediaConstraints constraints) {
        observer.onCreateFailure(NO_ENGINE);
    }

    public void createAnswer(SdpObserver observer, MediaConstraints constraints) {
        observer.onCreateFailure(NO_ENGINE);
    }

    public void setLocalDescription(SdpObserver observer, SessionDescription description) {
        observer.onSetFailure(NO_ENGINE);
    }

    public void setRemoteDescription(SdpObserver observer, SessionDescription description) {
        observer.onSetFailure(NO_ENGINE);
    }

    /** Never set, as no offer or answer is ever created. */
    public SessionDescription getLocalDescription() {
        return null;
    }

    public void addIceCandidate(IceCandidate candidate) {
    }

    public void close() {
    }

    public static class IceServer {
        public IceServer(String uri) {
        }

        public IceServer(String uri, String username, String password) {
        }
    }

    /** Never reported by this stand-in. */
    public enum SignalingState {
    }

    /** Never reported by this stand-in. */
    public enum IceConnectionState {
    }

    /** Never reported by this stand-in. */
    public enum IceGatheringState {
    }

    public interface Observer {
        void onSignalingChange(SignalingState state);

        void onIceConnectionChange(IceConnectionState state);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState state);

        void onIceCandidate(IceCandidate candidate);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();
    }
}
