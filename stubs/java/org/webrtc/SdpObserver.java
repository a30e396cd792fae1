// Stand-in for WebRTC (org.webrtc; the served AAR has only Android natives): SdpObserver.
// Plain: only the failure callbacks are ever called.
package org.webrtc;

public interface SdpObserver {
    void onCreateSuccess(SessionDescription description);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}
