// Stand-in for WebRTC's org.webrtc.DataChannel (see PeerConnectionFactory): what one end sends
// reaches its twin's observer in order, on the twin's own delivery thread.
package org.webrtc;

import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;

public class DataChannel {

    public interface Observer {
        void onBufferedAmountChange(long previousAmount);

        void onStateChange();

        void onMessage(Buffer buffer);
    }

    public static class Init {
        public boolean ordered = true;
        public int maxRetransmits = -1;
        public boolean negotiated;
    }

    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    public enum State {
        CONNECTING, OPEN, CLOSING, CLOSED
    }

    private final ExecutorService inbox = PeerConnection.newThread("webrtc-datachannel");
    private volatile Observer observer;
    private volatile State state = State.CONNECTING;
    volatile DataChannel twin;

    public void registerObserver(Observer observer) {
        this.observer = observer;
    }

    public void unregisterObserver() {
        observer = null;
    }

    public State state() {
        return state;
    }

    /**
     * Unlike the real channel, nothing crosses a network: the bytes are copied to the twin end in
     * this process, onBufferedAmountChange is never called, and a twin whose delivery thread has
     * stopped makes send return false.
     */
    public boolean send(Buffer buffer) {
        DataChannel to = twin;
        if (state != State.OPEN || to == null) {
            return false;
        }
        ByteBuffer src = buffer.data.duplicate();
        byte[] bytes = new byte[src.remaining()];
        src.get(bytes);
        Buffer copy = new Buffer(ByteBuffer.wrap(bytes), buffer.binary);
        try {
            to.inbox.execute(() -> {
                Observer o = to.observer;
                if (o != null) {
                    o.onMessage(copy);
                }
            });
        } catch (RejectedExecutionException e) {
            return false;
        }
        return true;
    }

    /** Closes both ends. */
    public void dispose() {
        changeState(State.CLOSED);
        DataChannel to = twin;
        if (to != null) {
            to.changeState(State.CLOSED);
        }
    }

    void changeState(State newState) {
        if (state == State.CLOSED) {
            return;
        }
        state = newState;
        Observer o = observer;
        if (o != null) {
            o.onStateChange();
        }
        if (newState == State.CLOSED) {
            inbox.shutdown();
        }
    }
}
