// Stand-in for WebRTC's org.webrtc.MediaConstraints (see PeerConnectionFactory): no constraints are read.
package org.webrtc;

public class MediaConstraints {
}
