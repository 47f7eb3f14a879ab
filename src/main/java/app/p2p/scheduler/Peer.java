/*
 * Runs one remote node over its own PeerChannel. Signals go out through signalRelay. JSON control
 * messages (have, lost, request, piece, piece_not_found, heartbeat) and the binary chunks of each
 * piece flow through the channel, and a finished piece goes to the Scheduler. download() records a
 * callback, sn and deadline; the download ends when its piece completes, through fail() on
 * timeout, not-found or close, or when a later download() drops it. setScheduler must be called
 * before the channel opens, because opening, uploads and incoming messages all call the scheduler.
 * The monitor guards the download and piece state, and scheduler calls and callbacks run outside
 * it.
 */
package app.p2p.scheduler;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.cdnbye.core.segment.Segment;
import com.cdnbye.core.segment.b_2;
import com.cdnbye.sdk.P2pConfig;
import com.orhanobut.logger.Logger;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/**
 * One remote node, reached through a PeerChannel of its own. Messages are JSON objects named by
 * their "event"; the bytes of a "piece" follow its header as binary chunks.
 */
public class Peer implements ChannelListener {

    /**
     * Outgoing pieces are split at this size: a segment of 102900 bytes goes as six 16384-byte
     * chunks (98304 bytes) and one of 4596.
     */
    static final int CHUNK_SIZE = 16 * 1024;
    /**
     * Not final and shared by every Peer; onChannelOpened uses it as both the first delay and the
     * period of the heartbeat task.
     */
    static long heartbeatInterval = 10000;
    /**
     * Delay and period in ms of the PeerTimeoutTask started when the channel opens.
     */
    static final long TIMEOUT_CHECK_INTERVAL = 500;

    /**
     * The remote node's id.
     */
    public final String id;
    /**
     * Set on channel open and cleared by stopTimers; it is written outside the monitor in
     * onChannelOpened, hence volatile.
     */
    volatile boolean ready;
    final PeerChannel channel;
    private final Consumer<JSONObject> signalRelay;
    private Scheduler scheduler;
    private boolean prefetchEnabled;
    /**
     * Sns the remote is known to hold, filled by addSegment and pruned by onSegmentLost; a
     * concurrent set, so hasSegment needs no lock.
     */
    private final Set<Long> segments = ConcurrentHashMap.newKeySet();
    private Timer timer;

    // The download in flight.
    private b_2 downloadCallback;
    private long downloadDeadline;
    /**
     * -1 while no download is in flight; comparing it with pieceSn tells whether an arriving piece
     * answers the download.
     */
    private long requestingSn = -1;
    /**
     * -1 when no prefetch is pending; while set, isIdle is false, and cancelPrefetch or the
     * matching piece's completion clears it.
     */
    private volatile long prefetchSn = -1;

    // The piece being received.
    private String pieceId;
    private long pieceSn = -1;
    /**
     * Null while no piece is being received; binary data arriving then is dropped by
     * onBinaryMessage.
     */
    private byte[] pieceBuffer;
    private int receivedLength;

    /**
     * @param signalRelay takes this side's signals to the remote, which hands them to its own
     *                    Peer's handleSignal
     */
    public Peer(String id, boolean isOffer, P2pConfig config, Consumer<JSONObject> signalRelay) {
        this.id = id;
        this.signalRelay = signalRelay;
        // The channel reports opening, closing, ICE failure and messages back to this Peer as its
        // ChannelListener.
        channel = new PeerChannel(id, isOffer, config, this);
    }

    /**
     * Takes a signal (offer, answer or candidate) that the remote sent.
     */
    public void handleSignal(JSONObject signal) {
        channel.handleSignal(signal);
    }

    public void close() {
        // Timers stop before the pending download is failed, and the channel closes last.
        stopTimers();
        fail("channel closed");
        channel.close();
    }

    void sendSignal(JSONObject signal) {
        signalRelay.accept(signal);
    }

    void setScheduler(Scheduler scheduler) {
        this.scheduler = scheduler;
    }

    void enablePrefetch() {
        prefetchEnabled = true;
    }

    synchronized boolean isIdle() {
        // Idle means an open channel with neither a download nor a prefetch pending.
        return ready && downloadCallback == null && prefetchSn == -1;
    }

    boolean hasSegment(long sn) {
        return segments.contains(sn);
    }

    void addSegment(long sn) {
        segments.add(sn);
    }

    void onSegmentLost(long sn) {
        segments.remove(sn);
    }

    private static JSONObject message(String event) {
        JSONObject message = new JSONObject();
        message.put("event", event);
        return message;
    }

    void syncLoaded(Set<Long> sns) {
        // The set is copied into a list to become the "sns" JSON array.
        channel.sendJson(message("have").fluentPut("sns", new JSONArray(new ArrayList<Object>(sns))));
    }

    void dropSegment(long sn) {
        channel.sendJson(message("lost").fluentPut("sn", sn));
    }

    void sendHeartbeat() {
        channel.sendJson(message("heartbeat"));
    }

    void requestPrefetch(long sn, boolean urgent) {
        // With prefetch disabled, nothing is sent and prefetchSn stays as it was.
        if (!prefetchEnabled) {
            return;
        }
        prefetchSn = sn;
        // Unlike download, the request carries no segment id and arms no deadline or callback.
        channel.sendJson(message("request").fluentPut("sn", sn).fluentPut("urgent", urgent));
    }

    void cancelPrefetch(long sn) {
        // Clears only a matching sn, so a cancel for an older sn leaves a newer prefetch pending.
        if (prefetchSn == sn) {
            prefetchSn = -1;
        }
    }

    void download(String segId, long sn, b_2 callback, int timeoutMs) {
        synchronized (this) {
            // reset drops any earlier download's callback without calling it, and discards a
            // half-received piece.
            reset();
            downloadCallback = callback;
            requestingSn = sn;
            // An absolute wall-clock deadline, compared in checkTimeout.
            downloadDeadline = System.currentTimeMillis() + timeoutMs;
        }
        // Sent after the lock is released, so the channel call never runs under the monitor.
        channel.sendJson(message("request").fluentPut("id", segId).fluentPut("sn", sn).fluentPut("urgent", true));
    }

    synchronized long getRequestingSn() {
        return requestingSn;
    }

    synchronized int getReceivedLength() {
        // Bytes of another piece, such as a prefetch in progress, count as 0 for the current
        // download.
        return pieceSn == requestingSn ? receivedLength : 0;
    }

    synchronized byte[] getPartialBuffer() {
        // Copies the first receivedLength bytes; pieceBuffer must be non-null here, or
        // Arrays.copyOf throws NullPointerException.
        return Arrays.copyOf(pieceBuffer, receivedLength);
    }

    synchronized void reset() {
        // Clears download and piece state together, without notifying the callback.
        downloadCallback = null;
        requestingSn = -1;
        pieceId = null;
        pieceSn = -1;
        pieceBuffer = null;
        receivedLength = 0;
    }

    /**
     * Sends a header, then the bytes in chunks.
     */
    void sendSegment(Segment segment) {
        byte[] data = segment.getBuffer();
        // The header's size lets the receiver allocate the whole buffer before any chunk arrives.
        channel.sendJson(message("piece").fluentPut("id", segment.getSegId()).fluentPut("sn", segment.getSN())
                .fluentPut("size", data.length));
        for (int offset = 0; offset < data.length; offset += CHUNK_SIZE) {
            // Each chunk wraps a slice of the segment's array rather than copying it.
            channel.sendBinary(ByteBuffer.wrap(data, offset, Math.min(CHUNK_SIZE, data.length - offset)));
        }
        // The upload is counted once all chunks have been handed to the channel.
        scheduler.onBytesUploaded(id, segment.getSegId(), segment.getSN(), data.length);
    }

    /**
     * Tells the remote that this node does not hold the segment.
     */
    void sendSegment(String segId, long sn) {
        channel.sendJson(message("piece_not_found").fluentPut("id", segId).fluentPut("sn", sn));
    }

    void checkTimeout() {
        boolean expired;
        synchronized (this) {
            // The check is made under the lock and fail runs outside it, so the callback is never
            // called while the monitor is held.
            expired = downloadCallback != null && System.currentTimeMillis() > downloadDeadline;
        }
        if (expired) {
            fail("timeout");
        }
    }

    /**
     * Fails the download in flight while its partial bytes are still readable, then resets.
     */
    private void fail(String reason) {
        b_2 callback;
        synchronized (this) {
            // Taking and clearing the callback under the lock means only one of several concurrent
            // fail calls reaches it.
            callback = downloadCallback;
            downloadCallback = null;
        }
        if (callback == null) {
            return;
        }
        Logger.w("download from %s failed: %s", id, reason);
        // The callback runs before reset, so it can still read getReceivedLength and
        // getPartialBuffer.
        callback.a(reason);
        synchronized (this) {
            // If the callback started a new download through download(), downloadCallback is set
            // again and reset would wipe it, so reset is skipped.
            if (downloadCallback == null) {
                reset();
            }
        }
    }

    void onChannelOpened(String label) {
        ready = true;
        synchronized (this) {
            // A daemon timer, so it does not keep the process alive; stopTimers cancels it.
            timer = new Timer(true);
            timer.schedule(new PeerHeartbeatTask(this), heartbeatInterval, heartbeatInterval);
            timer.schedule(new PeerTimeoutTask(this), TIMEOUT_CHECK_INTERVAL, TIMEOUT_CHECK_INTERVAL);
        }
        // The scheduler is told only after ready is set and the timers run.
        scheduler.syncLoadedSns(this);
    }

    void onChannelClosed(String label) {
        // Stops timers, fails the pending download, then has the scheduler drop this peer by id.
        stopTimers();
        fail("channel closed");
        scheduler.removePeer(id);
    }

    void onIceFailed(String label) {
        // Disposes the channel, then takes the same path as a closed channel.
        channel.dispose();
        onChannelClosed(label);
    }

    private synchronized void stopTimers() {
        ready = false;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    void onJsonMessage(JSONObject message) {
        // fastjson's getLongValue gives 0 when "sn" is absent; events without an sn ignore the
        // value.
        long sn = message.getLongValue("sn");
        // String.valueOf turns a missing event into "null", which falls to default instead of
        // throwing inside the switch.
        switch (String.valueOf(message.getString("event"))) {
            case "have":
                JSONArray sns = message.getJSONArray("sns");
                for (int i = 0; i < sns.size(); i++) {
                    scheduler.onPeerHave(id, sns.getLongValue(i));
                }
                break;
            case "lost":
                scheduler.onPeerLost(id, sn);
                break;
            case "request":
                scheduler.requestSegment(id, message.getString("id"), sn, message.getBooleanValue("urgent"));
                break;
            case "piece":
                // A new header replaces any half-received piece, and its bytes are lost.
                synchronized (this) {
                    pieceId = message.getString("id");
                    pieceSn = sn;
                    pieceBuffer = new byte[message.getIntValue("size")];
                    receivedLength = 0;
                }
                break;
            case "piece_not_found":
                // Clears a matching prefetch, fails the download only if it asked for this sn, and
                // then informs the scheduler either way.
                cancelPrefetch(sn);
                if (getRequestingSn() == sn) {
                    fail("piece not found");
                }
                scheduler.onPieceNotFound(id, message.getString("id"), sn);
                break;
            default:
                // heartbeat: the channel is alive
                break;
        }
    }

    void onBinaryMessage(ByteBuffer data) {
        String segId;
        long sn;
        byte[] buffer;
        b_2 callback = null;
        synchronized (this) {
            if (pieceBuffer == null) {
                return;
            }
            // Copies no more than the room left, so bytes beyond the header's size are dropped.
            // For a 102900-byte piece, the seventh chunk brings receivedLength from 98304 to
            // 102900 and completes it.
            int length = Math.min(data.remaining(), pieceBuffer.length - receivedLength);
            data.get(pieceBuffer, receivedLength, length);
            receivedLength += length;
            if (receivedLength < pieceBuffer.length) {
                return;
            }
            segId = pieceId;
            sn = pieceSn;
            buffer = pieceBuffer;
            // A piece for the download takes its callback and clears all state. Any other piece,
            // such as a prefetch, drops only its buffer, so a download in flight keeps its state.
            if (requestingSn == sn) {
                callback = downloadCallback;
                reset();
            } else {
                pieceBuffer = null;
            }
            // cancelPrefetch is synchronized too; the monitor is reentrant, so the call works
            // inside this block.
            cancelPrefetch(sn);
        }
        // The scheduler and the callback run outside the lock, and the callback gets the default
        // content type.
        scheduler.onSegmentDownloaded(id, segId, buffer);
        scheduler.onSegmentCached(id, segId, sn);
        if (callback != null) {
            callback.a(buffer, Segment.getDefaultContentType());
        }
    }
}
