/*
 * Builds one WebRTC PeerConnectionFactory lazily and hands that same factory to every caller.
 */
package app.p2p.scheduler;

import org.webrtc.PeerConnectionFactory;

/**
 * Holds one shared PeerConnectionFactory, made on first use.
 */
public class PeerConnectionFactoryHolder {

    private final PeerConnectionFactory factory;
    /**
     * Volatile, so the double-checked locking in getInstance publishes a fully built holder.
     */
    private volatile static PeerConnectionFactoryHolder instance;

    private PeerConnectionFactoryHolder() {
        factory = PeerConnectionFactory.builder().createPeerConnectionFactory();
    }

    public static PeerConnectionFactoryHolder getInstance() {
        // The unlocked check skips the lock after creation; the second check inside the lock stops
        // two threads from both building a holder.
        if (instance == null) {
            synchronized (PeerConnectionFactoryHolder.class) {
                if (instance == null) {
                    instance = new PeerConnectionFactoryHolder();
                }
            }
        }
        return instance;
    }

    public PeerConnectionFactory getFactory() {
        return factory;
    }
}
