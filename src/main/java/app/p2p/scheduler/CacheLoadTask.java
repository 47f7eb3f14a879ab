package app.p2p.scheduler;

import app.webrtc.net.DataBudget;

import com.cdnbye.core.segment.Segment;

/**
 * request data from cache manager async
 */
class CacheLoadTask implements Runnable {

    final String segId;
    final Segment segment;
    final PeerScheduler scheduler;

    CacheLoadTask(PeerScheduler scheduler, String segId, Segment segment) {
        this.scheduler = scheduler;
        this.segId = segId;
        this.segment = segment;
    }

    @Override
    public void run() {
        // load from cache
        com.cdnbye.core.segment.f cache = scheduler.cache;
        Segment cachedSegment = cache == null ? null : cache.b(segId);
        // On a miss, or once the cache is released, the segment keeps no buffer, but the waiter is
        // still woken so it does not block.
        if (cachedSegment != null && cachedSegment.getBuffer() != null) {
            segment.setBuffer(cachedSegment.getBuffer());
            segment.setContentType(cachedSegment.getContentType());
            // A cache hit adds the segment's duration to the playback buffer budget, just as a
            // peer download does.
            DataBudget.getInstance().addBudget(segment.getDuration());
        }
        synchronized (segment) {
            segment.notify();
        }
    }

}
