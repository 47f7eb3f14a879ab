package app.p2p.scheduler;

/**
 * release the channel with peer observer
 */
class ObserverReleaseTask implements Runnable {

    /**
     * Releases a peer channel's data channel and then its connection.
     */
    final PeerChannel holder;

    ObserverReleaseTask(PeerChannel holder) {
        this.holder = holder;
    }

    @Override
    public void run() {
        // Check, lock, then check again, so a concurrent release does not dispose the same object
        // twice.
        if (holder.dataChannel != null) {
            synchronized (holder.dataChannel) {
                if (holder.dataChannel != null) {
                    holder.dataChannel.unregisterObserver();
                    holder.dataChannel.dispose();
                    holder.dataChannel = null;
                }
            }
        }
        if (holder.peerConnection != null) {
            synchronized (holder.peerConnection) {
                if (holder.peerConnection != null) {
                    holder.peerConnection.dispose();
                    holder.peerConnection = null;
                }
            }
        }
    }
}
