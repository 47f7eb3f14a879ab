// Stand-in for WebRTC's org.webrtc.PeerConnectionFactory. The real library is native Android code
// that cannot load on this JVM, so stubs/org/webrtc holds the members PeerChannel calls, joining
// two PeerConnections of one process: the offer and answer name the connection that made them,
// and once both sides hold both descriptions their data channels are linked and opened.
package org.webrtc;

public class PeerConnectionFactory {

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        public PeerConnectionFactory createPeerConnectionFactory() {
            return new PeerConnectionFactory();
        }
    }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration configuration, PeerConnection.Observer observer) {
        // The configuration is ignored, ICE servers included.
        return new PeerConnection(observer);
    }
}
