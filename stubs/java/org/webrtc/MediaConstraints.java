// Stand-in for WebRTC (org.webrtc; the served AAR has only Android natives): MediaConstraints.
// Plain: the app passes empty constraints, so the engine takes its defaults.
package org.webrtc;

public class MediaConstraints {
}
