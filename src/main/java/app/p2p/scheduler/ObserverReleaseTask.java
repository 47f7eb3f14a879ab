/*
 * Tears down a PeerChannel in two steps, the data channel with its observer unregistered first and
 * then the peer connection, setting each field to null. The repeated null check under each
 * object's lock makes a second concurrent run skip what the first disposed.
 */
package app.p2p.scheduler;

/**
 * release the channel with peer observer
 */
class ObserverReleaseTask implements Runnable {

    final PeerChannel channel;

    ObserverReleaseTask(PeerChannel channel) {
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
