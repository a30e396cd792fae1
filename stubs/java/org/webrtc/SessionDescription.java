// Stand-in for WebRTC (org.webrtc; the served AAR has only Android natives): SessionDescription.
// Working: a type and SDP text, as the signalling messages carry them, converted to and from
// dev.onvoid.webrtc's RTCSessionDescription.
package org.webrtc;

import dev.onvoid.webrtc.RTCSdpType;
import dev.onvoid.webrtc.RTCSessionDescription;

import java.util.Locale;

public class SessionDescription {

    public final Type type;
    public final String description;

    public SessionDescription(Type type, String description) {
        this.type = type;
        this.description = description;
    }

    SessionDescription(RTCSessionDescription description) {
        this(Type.valueOf(description.sdpType.name()), description.sdp);
    }

    RTCSessionDescription toEngine() {
        return new RTCSessionDescription(RTCSdpType.valueOf(type.name()), description);
    }

    public enum Type {
        OFFER, ANSWER;

        /** "offer" or "answer", as written by lower-casing the name. */
        public static Type fromCanonicalForm(String canonical) {
            return valueOf(canonical.toUpperCase(Locale.ROOT));
        }
    }
}
