package com.cdnbye.sdk;

import java.util.List;

/**
 * Told of each download and upload, in KB, and of the peer list after each change.
 */
public interface P2pStatisticsListener {

    /**
     * Amounts are whole KB. For example, 102900 bytes report as 100.
     */
    void onHttpDownloaded(long kb);

    void onP2pDownloaded(long kb);

    void onP2pUploaded(long kb);

    void onPeers(List<String> peerIds);
}
