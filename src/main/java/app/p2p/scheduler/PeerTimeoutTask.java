/*
 * Timer task that asks its peer to check for a timeout on each firing.
 */
package app.p2p.scheduler;

import java.util.TimerTask;

/**
 * check whether is timeout
 */
class PeerTimeoutTask extends TimerTask {

    final Peer peer;

    PeerTimeoutTask(Peer peer) {
        this.peer = peer;
    }

    @Override
    public void run() {
        peer.checkTimeout();
    }
}
