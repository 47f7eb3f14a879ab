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
        if (scheduler.cache != null) {
            scheduler.cache.a();
            scheduler.cache = null;
        }
    }
}
