// Stand-in for WebRTC (org.webrtc; the served AAR has only Android natives): SessionDescription.
// Plain: a type and SDP text, as the signalling messages carry them.
package org.webrtc;

import java.util.Locale;

public class SessionDescription {

    public final Type type;
    public final String description;

    public SessionDescription(Type type, String description) {
        this.type = type;
        this.description = description;
    }

    public enum Type {
        OFFER, ANSWER;

        /** "offer" or "answer", as written by lower-casing the name. */
        public static Type fromCanonicalForm(String canonical) {
            return valueOf(canonical.toUpperCase(Locale.ROOT));
        }
    }
}
