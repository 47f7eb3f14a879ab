/*
 * Repeating check on the main handler: each run takes the delay from the previous round's
 * loadedPeers before zeroing it, queues a CheckPeersTask on the executor, then reposts itself
 * after that delay.
 */
package app.p2p.scheduler;

import com.orhanobut.logger.Logger;

/**
 * check delay task
 */
class CheckDelayTask implements Runnable {

    final PeerScheduler scheduler;

    CheckDelayTask(PeerScheduler scheduler) {
        this.scheduler = scheduler;
    }

    @Override
    public void run() {
        long delay = scheduler.getCheckDelay();
        Logger.i("loaded peers " + scheduler.loadedPeers + " next checkDelay is " + delay);
        scheduler.loadedPeers = 0;
        PeerScheduler.executor.execute(new CheckPeersTask(this));
        PeerScheduler.handler.postDelayed(this, delay);
    }
}
