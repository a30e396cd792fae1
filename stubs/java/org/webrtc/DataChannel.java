// Stand-in for WebRTC (org.webrtc; the served AAR has only Android natives): DataChannel.
// Working: hands on to dev.onvoid.webrtc's RTCDataChannel (see PeerConnectionFactory).
package org.webrtc;

import dev.onvoid.webrtc.RTCDataChannel;
import dev.onvoid.webrtc.RTCDataChannelBuffer;
import dev.onvoid.webrtc.RTCDataChannelObserver;

import java.nio.ByteBuffer;

public class DataChannel {

    private final RTCDataChannel channel;

    DataChannel(RTCDataChannel channel) {
        this.channel = channel;
    }

    public void registerObserver(Observer observer) {
        channel.registerObserver(new RTCDataChannelObserver() {
            @Override
            public void onBufferedAmountChange(long amount) {
                observer.onBufferedAmountChange(amount);
            }

            @Override
            public void onStateChange() {
                observer.onStateChange();
            }

            @Override
            public void onMessage(RTCDataChannelBuffer buffer) {
                observer.onMessage(new Buffer(buffer.data, buffer.binary));
            }
        });
    }

    public void unregisterObserver() {
        channel.unregisterObserver();
    }

    public State state() {
        return State.valueOf(channel.getState().name());
    }

    /** False when the engine refuses the message (for example on a channel that is not open). */
    public boolean send(Buffer buffer) {
        try {
            channel.send(new RTCDataChannelBuffer(buffer.data, buffer.binary));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public void close() {
        channel.close();
    }

    public enum State {
        CONNECTING, OPEN, CLOSING, CLOSED
    }

    /**
     * Init has no fields here, unlike the library's (ordered, maxRetransmits and others);
     * createDataChannel ignores it, so the engine's defaults apply.
     */
    public static class Init {
    }

    public static class Buffer {
        public final ByteBuffer data;
        /**
         * binary is package-private here, while the library exposes it as a public field.
         */
        final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    public interface Observer {
        void onStateChange();

        void onBufferedAmountChange(long amount);

        void onMessage(Buffer buffer);
    }
}
