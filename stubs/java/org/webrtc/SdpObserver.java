// Stand-in for WebRTC (org.webrtc; the served AAR has only Android natives): SdpObserver.
// Working: told of each offer, answer and description the engine makes or takes.
package org.webrtc;

public interface SdpObserver {
    void onCreateSuccess(SessionDescription description);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}
