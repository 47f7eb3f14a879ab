/*
 * Chooses where each player segment comes from: the local cache, an idle peer that announced it,
 * or HTTP. It keeps the bookkeeping shared with the helper tasks and callbacks: the peer map,
 * loadedSns of numbers already obtained, prefetchCounts of how many peers announce each unloaded
 * number, and segmentIds from number to id. Announcements raise counts, losses lower them, and
 * markLoaded clears them and cancels prefetches. In VOD mode a repeating check on the main handler
 * drives prefetching, and destroy() stops it, queues the cache release and clears the peers.
 */
package app.p2p.scheduler;

import android.os.Handler;
import android.os.Looper;

import app.webrtc.net.DataBudget;

import com.alibaba.fastjson.JSONArray;
import com.cdnbye.core.segment.Segment;
import com.cdnbye.sdk.P2pConfig;
import com.cdnbye.sdk.P2pStatisticsListener;
import com.orhanobut.logger.Logger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PeerScheduler implements Scheduler {

    Map<String, Peer> peers;
    /**
     * Number of the latest loadSegment request; 0 until the first, and compared with the next one
     * to spot a jump.
     */
    long lastSn;
    /**
     * Latest number obtained from cache, peer or HTTP; CheckPeersTask looks ahead from it and does
     * nothing while it is 0.
     */
    long lastPeerSn;
    /**
     * Stays -1 in live mode; in VOD it comes from a_2.c() and CheckPeersTask never looks past it.
     */
    long cutoffSn = -1;
    /**
     * Peers given a prefetch in the last check, used to size the next delay.
     */
    int loadedPeers = 0;
    int maxLookahead;
    int lookaheadStep;
    boolean live;
    HashSet<Long> loadedSns;
    /**
     * A present key is an unloaded number that at least one peer announces; the value counts those
     * peers.
     */
    Map<Long, Integer> prefetchCounts;
    Map<Long, String> segmentIds;
    /**
     * Set to null by CacheReleaseTask, so readers copy it into a local before use.
     */
    volatile com.cdnbye.core.segment.f cache;
    private final P2pConfig config;
    long httpDownloaded;
    private long p2pUploaded, p2pDownloaded;
    P2pStatisticsListener statisticsListener;
    private boolean prefetchEnabled;

    /**
     * Static, so every scheduler shares one worker thread; queued check and release tasks run one
     * at a time in order.
     */
    final static ExecutorService executor = Executors.newSingleThreadExecutor();
    private Runnable checkTask;
    static Handler handler = new Handler(Looper.getMainLooper());

    /**
     * 3000 ms when no peer was used; otherwise 1670 ms plus 330 per peer, so 3 peers give about
     * 2660 ms and the maximum of 10 about 4970 ms, the cast truncating.
     */
    final long getCheckDelay() {
        if (loadedPeers == 0)
            return 3000;
        return (long) ((1.67 + 0.33 * loadedPeers) * 1000);
    }

    private void notifyPeers() {
        ArrayList<String> peerIds = new ArrayList<>(peers.keySet());
        if (statisticsListener != null) {
            statisticsListener.onPeers(peerIds);
        }
    }

    public PeerScheduler(final P2pConfig config, P2pStatisticsListener listener) {
        this.config = config;
        this.statisticsListener = listener;
        live = com.cdnbye.core.tracking.a_2.h();
        // destroy sets a_4 and the callbacks skip caching while it is true, so it is cleared for
        // this instance.
        com.cdnbye.core.segment.a_2.a_4 = false;

        checkTask = new CheckDelayTask(this);
        // Live uses lookahead 5 with step 1, VOD 100 with step 2; only VOD starts the repeating
        // check.
        if (live) {
            maxLookahead = 5;
            lookaheadStep = 1;
        } else {
            maxLookahead = 100;
            lookaheadStep = 2;

            cutoffSn = com.cdnbye.core.tracking.a_2.c();
            // loadedPeers is still 0, so the first check runs after 3000 ms.
            handler.postDelayed(checkTask, getCheckDelay());
        }

        long cacheSize = config.getMaxBufferSize();
        loadedSns = new HashSet<>();
        peers = new ConcurrentHashMap<>();
        prefetchCounts = new ConcurrentHashMap<>();
        segmentIds = new ConcurrentHashMap<>();

        Logger.d("CacheDir: " + com.cdnbye.core.tracking.a_2.b());
        cache = new com.cdnbye.core.segment.f(config.getMemoryCacheCountLimit(), true, cacheSize, !live && config.getMaxBufferSize() != 0, com.cdnbye.core.tracking.a_2.b());
        cache.a(new CacheListener(this));
    }

    /**
     * Registers the peer and counts each number it announces that is not yet loaded; a number
     * listed twice is counted twice.
     */
    public void addPeer(Peer peer, JSONArray segments) {
        peers.put(peer.id, peer);
        peer.setScheduler(this);
        if (prefetchEnabled) {
            peer.enablePrefetch();
        }
        for (int i = 0; i < segments.size(); i++) {
            long segSn = segments.getLong(i);
            peer.addSegment(segSn);
            if (!loadedSns.contains(segSn)) {
                incrementPrefetch(segSn);
            }
        }
        notifyPeers();
    }

    /**
     * Subtracts but stops at 0, so 5 minus 8 leaves 0; the two methods below do the same.
     */
    public void reduceHttpDownloaded(long bytes) {
        if (httpDownloaded >= bytes) {
            httpDownloaded -= bytes;
        } else {
            httpDownloaded = 0;
        }
    }

    public void reduceP2pDownloaded(long bytes) {
        if (p2pDownloaded >= bytes) {
            p2pDownloaded -= bytes;
        } else {
            p2pDownloaded = 0;
        }
    }

    public void reduceP2pUploaded(long bytes) {
        if (p2pUploaded >= bytes) {
            p2pUploaded -= bytes;
        } else {
            p2pUploaded = 0;
        }
    }

    @Override
    public long getP2pDownloaded() {
        return p2pDownloaded;
    }

    @Override
    public long getP2pUploaded() {
        return p2pUploaded;
    }

    @Override
    public int getPeerCount() {
        return peers.size();
    }

    /**
     * Lowers a number's count and removes the key at 1, so a present key keeps meaning some peer
     * announces it; the null check covers a key removed between the two lookups.
     */
    private void decrementPrefetch(long segSn) {
        if (prefetchCounts.containsKey(segSn)) {
            Integer prefetchCount = prefetchCounts.get(segSn);
            if (prefetchCount == null)
                return;
            if (prefetchCount == 1) {
                prefetchCounts.remove(segSn);
            } else {
                prefetchCounts.put(segSn, --prefetchCount);
            }
        }
    }

    /**
     * Does nothing for a number already loaded; otherwise records it, drops its count and cancels
     * its prefetch on each ready peer.
     */
    final void markLoaded(long sn) {
        if (loadedSns.contains(sn)) {
            return;
        }

        loadedSns.add(sn);

        if (prefetchCounts.containsKey(sn)) {
            prefetchCounts.remove(sn);
        }

        for (Peer peer : peers.values()) {
            if (peer.ready) {
                peer.cancelPrefetch(sn);
            }
        }
    }

    /**
     * A peer reports losing a number: that peer, if known, forgets it, and the count drops by one
     * even when the peer is unknown.
     */
    @Override
    public void onPeerLost(String peerId, long segSn) {
        Logger.d("dc %s lost %d", peerId, segSn);
        Peer peer = peers.get(peerId);
        if (peer != null)
            peer.onSegmentLost(segSn);
        decrementPrefetch(segSn);
    }

    /**
     * release segment cache
     */
    public void destroy() {
        // Set first so callbacks stop caching before the cache release is queued behind any check
        // already on the executor.
        com.cdnbye.core.segment.a_2.a_4 = true;
        Logger.i("handler removeCallbacks");
        handler.removeCallbacks(checkTask);

        executor.execute(new CacheReleaseTask(this));

        peers.clear();
        segmentIds.clear();
        notifyPeers();

        Logger.i("scheduler destroy");
    }

    public long getHttpDownloaded() {
        return httpDownloaded;
    }

    /**
     * A number of 0 or less is derived from segId through Segment before the peer forgets it and
     * its count drops.
     */
    @Override
    public void onPieceNotFound(String peerId, String segId, long sn) {
        Peer peer = peers.get(peerId);
        if (sn <= 0) {
            Segment segment = new Segment(segId);
            sn = segment.getSN();
        }
        Logger.i("piece %d not found", sn);
        if (peer != null)
            peer.onSegmentLost(sn);
        decrementPrefetch(sn);
    }

    @Override
    public void syncLoadedSns(Peer peer) {
        if (peer == null) {
            return;
        }
        peer.syncLoaded(loadedSns);
    }

    @Override
    public void loadSegment(Segment segment, Map<String, String> headers) {
        String segId = segment.getSegId();
        long segSn = segment.getSN();

        Logger.d("scheduler loadSegment");
        // Stays 0 on a jump: after the first request, one that is neither lastSn nor lastSn + 1
        // resets the budget, so with lastSn 7 a request for 8 carries the remaining budget over
        // and 12 starts from 0.
        float bufferTime = 0;
        // reset cdndowntime
        if (lastSn != 0 && segment.getSN() != lastSn && segment.getSN() != lastSn + 1) {
            Logger.i("reset CBTimer");
            DataBudget.getInstance().markStart();
            DataBudget.getInstance().setBudget(0L);
        } else {
            bufferTime = DataBudget.getInstance().getRemaining();
            DataBudget.getInstance().markStart();
            DataBudget.getInstance().setBudget(bufferTime);
        }
        Logger.i("bufferTime: " + bufferTime);
        lastSn = segment.getSN();

        // A cache hit is served on a new thread by CacheLoadTask; otherwise a peer is tried only
        // with more than 4 of remaining budget, else HTTP.
        if (cache != null && cache.a(segId)) {
            Logger.i("hit cache " + segId);
            lastPeerSn = segSn;
            new Thread(new CacheLoadTask(this, segId, segment)).start();
        } else if (bufferTime > 4) {
            // bufferTime > 4: try an idle peer that has the segment
            Peer peer = null;
            if (hasIdlePeer() && prefetchCounts.containsKey(segSn)) {
                for (Peer p : peers.values()) {
                    if (p.isIdle() && p.hasSegment(segSn)) {
                        peer = p;
                        Logger.i("found sn %d from peer %s", segSn, peer.id);
                        break;
                    }
                }
            }
            if (peer != null) {
                // Budget above 4 turned into milliseconds, capped at the configured timeout and
                // otherwise raised to at least 3000: 6.5 gives 2500 and then 3000.
                int timeout = (int) (1000 * (bufferTime - 4));
                if (timeout > config.getDcDownloadTimeout()) {
                    timeout = config.getDcDownloadTimeout();
                } else if (timeout < 3000) {
                    timeout = 3000;
                }
                Logger.i("request ts from peer %s timeout %d", peer.id, timeout);
                peer.download(segId, segSn, new PeerDownloadCallback(this, peer, segSn, segment, headers), timeout);
            } else {
                Logger.i("http loadSegment " + segId);
                loadFromHttp(segment, headers);
            }
        } else {
            Logger.i("http loadSegment " + segId);
            loadFromHttp(segment, headers);
        }
    }

    void loadFromHttp(Segment segment, Map headers) {
        String segId = segment.getSegId();
        com.cdnbye.core.segment.a_2.a(segment, headers, new HttpDownloadCallback(this, segment, segId));
    }

    public boolean hasIdlePeer() {
        Logger.i("total peers " + peers.size());
        if (peers.isEmpty())
            return false;
        for (Peer peer : peers.values()) {
            if (peer.isIdle()) {
                Logger.i("has idle peer");
                return true;
            }
        }
        return false;
    }

    @Override
    public void removePeer(String peerId) {
        peers.remove(peerId);
        notifyPeers();
    }

    /**
     * Unknown peers are ignored; a known peer records the number, which is counted if not yet
     * loaded.
     */
    @Override
    public void onPeerHave(String peerId, long segSN) {
        Logger.d("dc %s have %d", peerId, segSN);

        Peer peer = peers.get(peerId);
        if (peer == null)
            return;
        peer.addSegment(segSN);
        if (!loadedSns.contains(segSN)) {
            incrementPrefetch(segSN);
        }
    }

    /**
     * A peer reported this number cached: mark it loaded and keep its id for later requestSegment
     * calls.
     */
    @Override
    public void onSegmentCached(String peerId, String segId, long segSn) {
        markLoaded(segSn);
        segmentIds.put(segSn, segId);
    }

    @Override
    public void onBytesUploaded(String peerId, String segId, long segSn, long bytes) {
        long kb = bytes / 1024;
        p2pUploaded += kb;
        if (statisticsListener != null) {
            statisticsListener.onP2pUploaded(kb);
        }
    }

    /**
     * A null segId is looked up by number; nothing is sent once the cache is released; when
     * cache.a(segId) is true the segment from cache.b is sent, otherwise the id and number.
     */
    @Override
    public void requestSegment(String peerId, String segId, long sn, boolean force) {
        Peer peer = peers.get(peerId);
        if (peer == null) {
            return;
        }
        if (segId == null) {
            segId = segmentIds.get(sn);
        }

        com.cdnbye.core.segment.f cache = this.cache;
        if (cache == null) return;
        if (segId != null && cache.a(segId)) {
            peer.sendSegment(cache.b(segId));
        } else {
            peer.sendSegment(segId, sn);
        }
    }

    /**
     * Skipped once a_4 is set or the cache is gone; p2pDownloaded grows, in whole kilobytes, only
     * when this call stores the segment.
     */
    @Override
    public void onSegmentDownloaded(String peerId, String segId, byte[] buffer) {
        if (com.cdnbye.core.segment.a_2.a_4) return;
        com.cdnbye.core.segment.f cache = this.cache;
        if (cache != null && !cache.a(segId)) {
            Segment segment = new Segment(segId);
            segment.setBuffer(buffer);
            segment.setContentType(Segment.getDefaultContentType());
            cache.a(segId, segment);
            Logger.d("segment manager add seg %s", segId);
            long kb = buffer.length / 1024;
            p2pDownloaded += kb;
            if (statisticsListener != null) {
                statisticsListener.onP2pDownloaded(kb);
            }
        }
    }

    public void setPrefetchEnabled(boolean prefetchEnabled) {
        this.prefetchEnabled = prefetchEnabled;
    }

    /**
     * Starts a number at 1 or adds one; the null check covers a key removed between the two
     * lookups.
     */
    private void incrementPrefetch(long segSn) {
        if (!prefetchCounts.containsKey(segSn)) {
            prefetchCounts.put(segSn, 1);
        } else {
            Integer prefetchCount = prefetchCounts.get(segSn);
            if (prefetchCount == null)
                return;
            prefetchCounts.put(segSn, ++prefetchCount);
        }
    }

}
