/*
 * Timer task that sends one heartbeat to its peer on each firing.
 */
package app.p2p.scheduler;

import java.util.TimerTask;

/**
 * send heartbeat to peer
 */
class PeerHeartbeatTask extends TimerTask {

    final Peer peer;

    PeerHeartbeatTask(Peer peer) {
        this.peer = peer;
    }

    @Override
    public void run() {
        peer.sendHeartbeat();
    }
}
