/*
 * Empty interface that declares no methods, so code holding one casts it to a concrete type before
 * calling it.
 */
package app.p2p.scheduler;

public interface ChannelListener {
}
