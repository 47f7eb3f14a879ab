// Stand-in for WebRTC's org.webrtc.RtpReceiver (see PeerConnectionFactory): no media is carried.
package org.webrtc;

public class RtpReceiver {
}
