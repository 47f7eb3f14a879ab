// Stand-in for WebRTC's org.webrtc.PeerConnection (see PeerConnectionFactory). Results come back
// on one signaling thread, never inside the caller's call.
package org.webrtc;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

public class PeerConnection {

    public interface Observer {
        void onSignalingChange(SignalingState signalingState);

        void onIceConnectionChange(IceConnectionState iceConnectionState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState iceGatheringState);

        void onIceCandidate(IceCandidate iceCandidate);

        void onIceCandidatesRemoved(IceCandidate[] iceCandidates);

        void onAddStream(MediaStream mediaStream);

        void onRemoveStream(MediaStream mediaStream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        void onAddTrack(RtpReceiver rtpReceiver, MediaStream[] mediaStreams);
    }

    public static class IceServer {
        public final String uri;

        IceServer(String uri) {
            this.uri = uri;
        }

        public static Builder builder(String uri) {
            return new Builder(uri);
        }

        public static class Builder {
            private final String uri;

            Builder(String uri) {
                this.uri = uri;
            }

            public IceServer createIceServer() {
                return new IceServer(uri);
            }
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    public enum SignalingState {
        STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED
    }

    public enum IceConnectionState {
        NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED
    }

    public enum IceGatheringState {
        NEW, GATHERING, COMPLETE
    }

    private static final Map<String, PeerConnection> connections = new ConcurrentHashMap<>();
    private static final AtomicLong lastId = new AtomicLong();
    private static final ExecutorService signaling = newThread("webrtc-signaling");

    static ExecutorService newThread(String name) {
        return Executors.newSingleThreadExecutor(r -> {
            Thread thread = new Thread(r, name);
            thread.setDaemon(true);
            return thread;
        });
    }

    private final String name = "stub-pc-" + lastId.incrementAndGet();
    private final Observer observer;
    private volatile SessionDescription localDescription, remoteDescription;
    private volatile PeerConnection other;
    private DataChannel dataChannel;
    private volatile boolean connected, disposed;

    PeerConnection(Observer observer) {
        this.observer = observer;
        connections.put(name, this);
    }

    /**
     * Unlike the real method, this ignores the label and Init, and each call replaces the single
     * stored channel.
     */
    public DataChannel createDataChannel(String label, DataChannel.Init init) {
        dataChannel = new DataChannel();
        return dataChannel;
    }

    /**
     * Constraints are ignored, and the offer text is just this connection's name rather than SDP;
     * createAnswer does the same.
     */
    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        SessionDescription offer = new SessionDescription(SessionDescription.Type.OFFER, name);
        signaling.execute(() -> sdpObserver.onCreateSuccess(offer));
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        SessionDescription answer = new SessionDescription(SessionDescription.Type.ANSWER, name);
        signaling.execute(() -> sdpObserver.onCreateSuccess(answer));
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription description) {
        localDescription = description;
        signaling.execute(() -> {
            sdpObserver.onSetSuccess();
            // Each local description is followed by one made-up candidate, whereas the real
            // connection gathers candidates from its ICE servers, which never reach this class.
            observer.onIceCandidate(new IceCandidate("0", 0, "candidate:" + name));
            connectIfReady();
        });
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription description) {
        remoteDescription = description;
        other = connections.get(description.description);
        signaling.execute(() -> {
            sdpObserver.onSetSuccess();
            connectIfReady();
        });
    }

    public SessionDescription getRemoteDescription() {
        return remoteDescription;
    }

    /**
     * The candidate is ignored; the result only tells whether a remote description is set.
     */
    public boolean addIceCandidate(IceCandidate candidate) {
        return remoteDescription != null;
    }

    /** The other side's observer sees CLOSED. */
    public void dispose() {
        disposed = true;
        connections.remove(name);
        PeerConnection peer = other;
        if (peer != null) {
            signaling.execute(() -> {
                if (!peer.disposed) {
                    peer.observer.onIceConnectionChange(IceConnectionState.CLOSED);
                }
            });
        }
    }

    /** On the signaling thread: once both sides hold both descriptions, connects them. */
    private void connectIfReady() {
        PeerConnection peer = other;
        if (connected || disposed || peer == null || peer.other != this || localDescription == null
                || remoteDescription == null || peer.localDescription == null || peer.remoteDescription == null) {
            return;
        }
        connected = peer.connected = true;
        PeerConnection offerer = localDescription.type == SessionDescription.Type.OFFER ? this : peer;
        PeerConnection answerer = offerer == this ? peer : this;
        // Both sides go straight to CONNECTED, unlike the real connection, which passes through
        // CHECKING first.
        offerer.observer.onIceConnectionChange(IceConnectionState.CONNECTED);
        answerer.observer.onIceConnectionChange(IceConnectionState.CONNECTED);
        DataChannel channel = offerer.dataChannel;
        if (channel != null) {
            DataChannel twin = new DataChannel();
            channel.twin = twin;
            twin.twin = channel;
            answerer.observer.onDataChannel(twin);
            channel.changeState(DataChannel.State.OPEN);
            twin.changeState(DataChannel.State.OPEN);
        }
    }
}
