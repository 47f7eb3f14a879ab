// Stand-in for WebRTC's org.webrtc.MediaStream (see PeerConnectionFactory): no media is carried.
package org.webrtc;

public class MediaStream {
}
