package com.cdnbye.sdk;

import org.webrtc.PeerConnection;

/**
 * Settings of the scheduler and its peers.
 */
public class P2pConfig {

    /**
     * Null by default.
     */
    private PeerConnection.RTCConfiguration webRTCConfig;
    /**
     * 1 GiB, which is 1073741824 bytes.
     */
    private long maxBufferSize = 1024L * 1024 * 1024;
    /**
     * Counted in segments.
     */
    private int memoryCacheCountLimit = 15;
    /**
     * 25 s.
     */
    private int dcDownloadTimeout = 25000;

    /**
     * Null makes PeerChannel use its own STUN servers.
     */
    public PeerConnection.RTCConfiguration getWebRTCConfig() {
        return webRTCConfig;
    }

    /**
     * In bytes; 0 turns the disk tier of the segment cache off.
     */
    public long getMaxBufferSize() {
        return maxBufferSize;
    }

    public void setMaxBufferSize(long maxBufferSize) {
        this.maxBufferSize = maxBufferSize;
    }

    public int getMemoryCacheCountLimit() {
        return memoryCacheCountLimit;
    }

    public void setMemoryCacheCountLimit(int memoryCacheCountLimit) {
        this.memoryCacheCountLimit = memoryCacheCountLimit;
    }

    /**
     * In ms: the longest a peer download may take.
     */
    public int getDcDownloadTimeout() {
        return dcDownloadTimeout;
    }
}
