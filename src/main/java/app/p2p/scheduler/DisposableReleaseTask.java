/*
 * Disposes a PeerChannel's data channel, after unregistering its observer, and then its peer
 * connection, nulling each field. Each field is checked again inside a lock on its object, so a
 * run that waited on that lock sees null and skips it.
 */
package app.p2p.scheduler;

/**
 * release the channel
 */
class DisposableReleaseTask implements Runnable {

    final PeerChannel channel;

    DisposableReleaseTask(PeerChannel channel) {
        this.channel = channel;
    }

    @Override
    public void run() {
        if (channel.dataChannel != null) {
            synchronized (channel.dataChannel) {
                if (channel.dataChannel != null) {
                    channel.dataChannel.unregisterObserver();
                    channel.dataChannel.dispose();
                    channel.dataChannel = null;
                }
            }
        }
        if (channel.peerConnection != null) {
            synchronized (channel.peerConnection) {
                if (channel.peerConnection != null) {
                    channel.peerConnection.dispose();
                    channel.peerConnection = null;
                }
            }
        }
    }
}
