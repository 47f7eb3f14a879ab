package app.p2p.scheduler;

/**
 * Closes the segment cache on the worker thread and nulls it so later users see it as gone.
 */
class CacheReleaseTask implements Runnable {

    final PeerScheduler scheduler;

    CacheReleaseTask(PeerScheduler scheduler) {
        this.scheduler = scheduler;
    }

    @Override
    public void run() {
        com.cdnbye.core.segment.f cache = scheduler.cache;
        if (cache != null) {
            // Under the cache's lock, so a completion that holds it never writes after the close.
            synchronized (cache) {
                cache.a();
                scheduler.cache = null;
            }
        }
    }
}
