// Stand-in for WebRTC (org.webrtc; the served AAR has only Android natives): DataChannel.
// Plain: the channel never opens. It stays CONNECTING until closed, sends nothing and never calls its
// observer.
package org.webrtc;

import java.nio.ByteBuffer;

public class DataChannel {

    private State state = State.CONNECTING;

    DataChannel() {
    }

    public void registerObserver(Observer observer) {
    }

    public void unregisterObserver() {
    }

    public State state() {
        return state;
    }

    /** Returns false: a channel that is not open sends nothing. */
    public boolean send(Buffer buffer) {
        return false;
    }

    public void close() {
        state = State.CLOSED;
    }

    public enum State {
        CONNECTING, OPEN, CLOSED
    }

    public static class Init {
    }

    public static class Buffer {
        public final ByteBuffer data;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
        }
    }

    public interface Observer {
        void onStateChange();

        void onBufferedAmountChange(long amount);

        void onMessage(Buffer buffer);
    }
}
