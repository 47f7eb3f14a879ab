package app.p2p.scheduler;

/**
 * release the channel
 */
class DisposableReleaseTask implements Runnable {

    /**
     * Releases a peer channel's data channel and then its connection.
     */
    final PeerChannel holder;

    DisposableReleaseTask(PeerChannel holder) {
        this.holder = holder;
    }

    @Override
    public void run() {
        // Checked again under the lock so that a concurrent release disposes each object only
        // once.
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
