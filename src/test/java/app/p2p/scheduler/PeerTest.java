/*
 * Drives PeerScheduler nodes under Robolectric against a MockWebServer. One node loads segments
 * over HTTP, and a second connects to it through in-process WebRTC connections and loads from it.
 * The tests check which source served each segment, the P2P and HTTP counters, HTTP fallbacks with
 * a Range request, the check task's prefetch, eviction notices, peer removal and signaling.
 * Helpers from Example start the server, build and link nodes, load segments and wait for
 * conditions.
 */
package app.p2p.scheduler;

import static app.p2p.scheduler.Example.await;
import static app.p2p.scheduler.Example.bytes;
import static app.p2p.scheduler.Example.connect;
import static app.p2p.scheduler.Example.load;
import static app.p2p.scheduler.Example.node;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.webrtc.net.DataBudget;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.cdnbye.core.segment.Segment;
import com.cdnbye.sdk.P2pConfig;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.webrtc.DataChannel;
import org.webrtc.PeerConnection;

@RunWith(RobolectricTestRunner.class)
public class PeerTest {

    MockWebServer server;
    /**
     * JUnit makes a new instance for each test, so limits set on this config stay within one test;
     * both nodes of a test share it.
     */
    final P2pConfig config = new P2pConfig();
    PeerScheduler first, second;

    @Before
    public void setUp() throws Exception {
        server = Example.start();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /** The first node loads sns 1 to n over HTTP, then the two connect. */
    Peer[] twoNodes(int n) throws Exception {
        first = node(config, null);
        second = node(config, null);
        for (long sn = 1; sn <= n; sn++) {
            load(first, server, sn);
        }
        // The value is copied into an effectively final long for the lambdas, so contains boxes a
        // Long, matching the long keys these collections are read with elsewhere; an int would box
        // to an Integer that never equals a Long.
        long last = n;
        await(() -> first.loadedSns.contains(last));
        Peer[] peers = connect(first, second, config);
        // Waits until the second node has counted sn n as held by its peer, so each test starts
        // with the first node's holdings known.
        await(() -> second.prefetchCounts.containsKey(last));
        return peers;
    }

    /**
     * Restarts the process-wide DataBudget clock with this many seconds; tests call it just before
     * the load it should govern.
     */
    static void budget(float seconds) {
        DataBudget.getInstance().markStart();
        DataBudget.getInstance().setBudget(seconds);
    }

    @Test
    public void aSegmentComesFromAnIdlePeerThatHoldsIt() throws Exception {
        Peer[] peers = twoNodes(2);
        assertTrue(peers[1].hasSegment(1) && peers[1].hasSegment(2));
        assertEquals(1, second.getPeerCount());
        budget(10);
        Segment segment = load(second, server, 2);
        assertArrayEquals(bytes(2), segment.getBuffer());
        // There are two requests: the first node's HTTP loads of sns 1 and 2. The second node's
        // load of sn 2 adds none, so it came from the peer.
        assertEquals(2, server.getRequestCount());
        await(() -> first.getP2pUploaded() > 0);
        // A whole segment counts as 100 on both counters, the same unit as in the timeout test's
        // HTTP sum.
        assertEquals(100, second.getP2pDownloaded());
        assertEquals(100, first.getP2pUploaded());
        assertTrue(second.cache.a("seg-2") && second.loadedSns.contains(2L));
        assertTrue(peers[1].isIdle());
    }

    @Test
    public void aMissingPieceFallsBackToHttpAndIsNoLongerCounted() throws Exception {
        Peer[] peers = twoNodes(1);
        // Marks sn 7 as held by the first node, which never loaded it, so the load must end over
        // HTTP, and the peer then stops counting as holding sn 7.
        second.onPeerHave("first", 7);
        budget(10);
        Segment segment = load(second, server, 7);
        assertArrayEquals(bytes(7), segment.getBuffer());
        await(() -> second.getHttpDownloaded() > 0 && !peers[1].hasSegment(7));
        assertFalse(peers[1].hasSegment(7));
        assertTrue(peers[1].isIdle());

        // Asked by sn alone for one the first node never loaded.
        second.onPeerHave("first", 8);
        peers[1].requestPrefetch(8, false);
        await(() -> !second.prefetchCounts.containsKey(8L));
        assertTrue(peers[1].isIdle());
        assertFalse(peers[1].hasSegment(8));
    }

    @Test
    public void aTimedOutDownloadFetchesOverHttpTheWholeOrTheRestWithARange() throws Exception {
        PeerScheduler node = node(config, null);
        // This peer's signals go nowhere and its channel is opened by hand, so no data comes from
        // it unless the test feeds some in.
        Peer peer = new Peer("silent", false, config, signal -> { });
        node.addPeer(peer, new JSONArray(List.of(5, 6)));
        peer.onChannelOpened("silent");

        budget(7);
        Segment whole = new Segment("seg-5", 5, server.url("/seg-5.ts").toString(), 10);
        // Waits up to 10 seconds on the segment's monitor; the first recorded request must then be
        // the whole seg-5, with no Range header.
        synchronized (whole) {
            node.loadSegment(whole, new HashMap<>());
            whole.wait(10000);
        }
        assertArrayEquals(bytes(5), whole.getBuffer());
        assertNull(server.takeRequest().getHeader("Range"));
        await(peer::isIdle);

        budget(7);
        Segment rest = new Segment("seg-6", 6, server.url("/seg-6.ts").toString(), 10);
        node.loadSegment(rest, new HashMap<>());
        // Sends a piece header for the full size, then only the first 1000 bytes, so HTTP must
        // fetch the rest starting at byte 1000.
        peer.onJsonMessage(JSONObject.parseObject("{\"event\":\"piece\",\"id\":\"seg-6\",\"sn\":6,\"size\":" + Example.SIZE + "}"));
        peer.onBinaryMessage(ByteBuffer.wrap(bytes(6), 0, 1000));
        synchronized (rest) {
            // The buffer is checked first because the load may already have finished, and a notify
            // sent before the wait would be missed.
            if (rest.getBuffer() == null) {
                rest.wait(10000);
            }
        }
        assertArrayEquals(bytes(6), rest.getBuffer());
        RecordedRequest request = server.takeRequest();
        assertEquals("bytes=1000-", request.getHeader("Range"));
        await(() -> node.getHttpDownloaded() > 100);
        // Counts use 1024-byte units with integer division: 100 for seg-5 plus the remainder, so
        // e.g. 101400 bytes left adds 99, giving 199.
        assertEquals(100 + (Example.SIZE - 1000) / 1024, node.getHttpDownloaded());
        assertTrue(peer.isIdle());
    }

    @Test
    public void theCheckTaskPrefetchesAheadFromIdlePeers() throws Exception {
        Peer[] peers = twoNodes(3);
        budget(0);
        load(second, server, 1);
        await(() -> second.lastPeerSn == 1);
        // Moves Robolectric's main looper forward by the check delay, so the scheduled check task
        // runs now.
        ShadowLooper.idleMainLooper(second.getCheckDelay(), TimeUnit.MILLISECONDS);
        await(() -> second.loadedSns.contains(3L));
        assertTrue(second.cache.a("seg-3"));
        // Exactly one segment came over P2P, and that is sn 3 from the check task, so sn 1 was
        // loaded over HTTP under the zero budget.
        assertEquals(100, second.getP2pDownloaded());
        assertFalse(second.loadedSns.contains(2L));
        await(peers[1]::isIdle);
        assertTrue(peers[1].isIdle());
    }

    @Test
    public void aVodEvictionIsCountedLostOnTheRemote() throws Exception {
        // With one cached segment at most and no buffer room, loading sn 2 on the first node
        // evicts sn 1, and the second node must drop it from its counts.
        config.setMemoryCacheCountLimit(1);
        config.setMaxBufferSize(0);
        Peer[] peers = twoNodes(1);
        load(first, server, 2);
        await(() -> !second.prefetchCounts.containsKey(1L));
        assertFalse(peers[1].hasSegment(1));
        assertFalse(first.loadedSns.contains(1L));
        assertFalse(second.prefetchCounts.containsKey(1L));
    }

    @Test
    public void aClosedOrFailedChannelRemovesThePeer() throws Exception {
        Peer[] peers = twoNodes(1);
        peers[0].close();
        await(() -> second.getPeerCount() == 0);
        assertEquals(0, second.getPeerCount());
        await(() -> peers[0].channel.peerConnection == null && peers[0].channel.dataChannel == null);
        assertNull(peers[0].channel.peerConnection);
        // Notices that were on their way from the removed peer are still counted, and do not throw.
        peers[1].onJsonMessage(JSONObject.parseObject("{\"event\":\"lost\",\"sn\":1}"));
        peers[1].onJsonMessage(JSONObject.parseObject("{\"event\":\"piece_not_found\",\"id\":\"seg-1\",\"sn\":1}"));
        assertFalse(second.prefetchCounts.containsKey(1L));

        // On a new pair, an ICE failure on the first node's end removes the peer before the call
        // returns and leaves that end not idle.
        Peer[] again = connect(first, second, config);
        again[0].channel.onIceConnectionChange(PeerConnection.IceConnectionState.FAILED);
        assertEquals(0, first.getPeerCount());
        assertFalse(again[0].isIdle());
    }

    @Test
    public void signalsConnectTwoPeersThatExchangeHeartbeats() throws Exception {
        // heartbeatInterval is static and shared by every Peer, so it is lowered only for this
        // test and set back below.
        Peer.heartbeatInterval = 50;
        List<JSONObject> signals = new CopyOnWriteArrayList<>();
        List<String> heard = new CopyOnWriteArrayList<>();
        PeerScheduler node = node(config, null);
        Peer[] peers = new Peer[2];
        // relay takes this same lock, so a signal sent while the peers are being built waits until
        // both slots are filled instead of reaching a null peer.
        synchronized (peers) {
            peers[0] = new Peer("b", true, config, signal -> relay(peers, 1, signal, signals));
            peers[1] = new Peer("a", false, config, signal -> relay(peers, 0, signal, signals)) {
                @Override
                void onJsonMessage(JSONObject message) {
                    heard.add(message.getString("event"));
                    super.onJsonMessage(message);
                }
            };
            node.addPeer(peers[0], new JSONArray());
            node(config, null).addPeer(peers[1], new JSONArray());
        }
        await(() -> heard.contains("heartbeat"));
        assertTrue(heard.contains("heartbeat"));
        assertEquals("offer", signals.get(0).getString("type"));
        assertTrue(signals.stream().anyMatch(s -> "answer".equals(s.getString("type"))));
        assertTrue(signals.stream().anyMatch(s -> s.get("type") == null && s.containsKey("candidate")));
        assertTrue(peers[1].isIdle());
        // A text message that is not JSON goes straight to the channel; the test only needs it not
        // to throw.
        peers[1].channel.onMessage(new DataChannel.Buffer(ByteBuffer.wrap("not json".getBytes()), false));
        Peer.heartbeatInterval = 10000;

        PeerChannel lone = new Peer("c", false, config, signal -> { }).channel;
        assertFalse(lone.sendJson(new JSONObject()));
        assertFalse(lone.sendBinary(ByteBuffer.allocate(1)));
    }

    private static void relay(Peer[] peers, int to, JSONObject signal, List<JSONObject> signals) {
        synchronized (peers) {
            signals.add(signal);
            peers[to].handleSignal(signal);
        }
    }
}
