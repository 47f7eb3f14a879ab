/*
 * Walks segment numbers ahead of lastPeerSn and asks idle peers to prefetch ones that are unloaded
 * yet announced by some peer, giving each peer at most one number, then stores how many peers it
 * used so the next delay can be sized.
 */
package app.p2p.scheduler;

import com.orhanobut.logger.Logger;

import java.util.HashSet;
import java.util.LinkedList;

/**
 * check peers asynchronously
 */
class CheckPeersTask implements Runnable {

    final CheckDelayTask checkTask;

    CheckPeersTask(CheckDelayTask checkTask) {
        this.checkTask = checkTask;
    }

    @Override
    public void run() {
        PeerScheduler scheduler = checkTask.scheduler;
        // Nothing to do before any peer load, once VOD has reached cutoffSn, or when no peer is
        // idle.
        if (scheduler.lastPeerSn == 0
                || (!scheduler.live && scheduler.lastPeerSn == scheduler.cutoffSn)
                || !scheduler.hasIdlePeer()) {
            return;
        }

        Logger.d("-------check peers--------");

        LinkedList<Peer> idlePeers = new LinkedList<>();
        for (Peer peer : scheduler.peers.values()) {
            if (peer.isIdle()) {
                idlePeers.add(peer);
            }
        }
        // For example, VOD with lastPeerSn 10 and step 2 starts at 12, while live with step 1
        // starts at 11.
        long seekSn = scheduler.lastPeerSn + scheduler.lookaheadStep;
        HashSet<Peer> loadablePeers = new HashSet<>();
        int loopCount = 0;


        // Ends at 10 peers, when every idle peer has a number, or after maxLookahead plus one
        // unloaded numbers; loaded numbers do not count toward loopCount.
        while (loadablePeers.size() < 10
                && loadablePeers.size() < idlePeers.size()
                && loopCount <= scheduler.maxLookahead) {
            if (!scheduler.live && seekSn > scheduler.cutoffSn) {
                return;
            }
            if (!scheduler.loadedSns.contains(seekSn)) {
                if (seekSn != scheduler.lastSn && scheduler.prefetchCounts.containsKey(seekSn)) {
                    for (Peer peer : idlePeers) {
                        if (loadablePeers.contains(peer)) {
                            continue;
                        }
                        if (peer.hasSegment(seekSn) && peer.isIdle()) {
                            Logger.i("request prefetch %d from peer %s", seekSn, peer.id);
                            peer.requestPrefetch(seekSn, false);
                            loadablePeers.add(peer);
                            break;
                        }
                    }
                }
                loopCount++;
            }
            seekSn++;
        }
        scheduler.loadedPeers = loadablePeers.size();
    }
}
