/*
 * Contract between a scheduler, its host and its Peers. The host loads segments and reads counters
 * and the peer count. Each Peer reports its opened channel, its closing, and the remote's have,
 * lost, request and not-found messages, along with finished transfers, by peer id.
 */
package app.p2p.scheduler;

import com.cdnbye.core.segment.Segment;

import java.util.Map;

/**
 * What the host and the peers call on a scheduler.
 */
public interface Scheduler {

    void loadSegment(Segment segment, Map<String, String> headers);

    long getP2pDownloaded();

    long getP2pUploaded();

    int getPeerCount();

    /**
     * Peer calls this once its channel has opened.
     */
    void syncLoadedSns(Peer peer);

    void removePeer(String peerId);

    void onPeerHave(String peerId, long segSN);

    void onPeerLost(String peerId, long segSn);

    void onPieceNotFound(String peerId, String segId, long sn);

    /**
     * Peer passes the request message's "urgent" flag as force.
     */
    void requestSegment(String peerId, String segId, long sn, boolean force);

    void onBytesUploaded(String peerId, String segId, long segSn, long bytes);

    void onSegmentDownloaded(String peerId, String segId, byte[] buffer);

    void onSegmentCached(String peerId, String segId, long segSn);
}
