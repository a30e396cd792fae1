// Stand-in for WebRTC (org.webrtc; the served AAR has only Android natives): MediaStream.
// Plain: the app uses no media streams; it only names the type in PeerConnection.Observer.
package org.webrtc;

public class MediaStream {
}
