/*
 * Clears a segment number from the scheduler's loadedSns, prefetchCounts and segmentIds when the
 * cache reports it; a() acts only in live mode and b() only otherwise, where it also tells each
 * ready peer to drop that number.
 */
package app.p2p.scheduler;

class CacheListener implements com.cdnbye.core.segment.f.a_2 {

    final PeerScheduler scheduler;

    CacheListener(PeerScheduler scheduler) {
        this.scheduler = scheduler;
    }

    @Override
    public void a(long segSn) {
        if (scheduler.live) {
            scheduler.loadedSns.remove(segSn);
            scheduler.prefetchCounts.remove(segSn);
            scheduler.segmentIds.remove(segSn);
        }
    }

    @Override
    public void b(long segSn) {
        if (!scheduler.live) {
            scheduler.loadedSns.remove(segSn);
            scheduler.prefetchCounts.remove(segSn);
            scheduler.segmentIds.remove(segSn);

            for (Peer p : scheduler.peers.values()) {
                if (p.ready) {
                    p.dropSegment(segSn);
                }
            }
        }
    }
}
