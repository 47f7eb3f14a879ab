/*
 * Plays the host's part for two PeerScheduler nodes sharing one MockWebServer. The first node
 * loads sn 1 to 4 before connect() gives each node a Peer for the other, with signals relayed
 * in-process. The second node then loads sn 1, runs its main-looper prefetch check, and waits
 * until it has received bytes over P2P before loading sn 2 to 4 and printing each source. Last,
 * one Peer closes, the run waits for the second node to lose its peer, and both nodes and the
 * server shut down.
 */
package app.p2p.scheduler;

import app.webrtc.net.HttpClientHolder;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.cdnbye.core.segment.Segment;
import com.cdnbye.sdk.P2pConfig;
import com.cdnbye.sdk.P2pStatisticsListener;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The host's part, run under Robolectric: a player handing segments to two nodes, and a tracker
 * relaying signals between them. Started by {@code mvn -q test -Dtest=Example}; it prints what
 * happened and asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    /**
     * 102900 bytes, which counts as 100 whole KB (102900 / 1024 = 100.49) and travels as seven
     * chunks.
     */
    static final int SIZE = 100 * 1024 + 500;
    static final float DURATION = 10;

    @Test
    public void run() throws Exception {
        MockWebServer server = start();
        P2pConfig config = new P2pConfig();
        PeerScheduler first = node(config, printer("first"));
        PeerScheduler second = node(config, printer("second"));

        // Loaded before connecting, so the first node holds these segments when the second asks.
        for (long sn = 1; sn <= 4; sn++) {
            play("first", first, server, sn);
        }
        Peer[] peers = connect(first, second, config);
        // Each node reports whether it has a Peer that is open with nothing in flight.
        System.out.println("connected: " + first.hasIdlePeer() + ", " + second.hasIdlePeer());

        play("second", second, server, 1);
        // The player's main looper runs the prefetch check; the first node holds sn 3.
        ShadowLooper.idleMainLooper(second.getCheckDelay(), TimeUnit.MILLISECONDS);
        // await gives up silently after 10 s, so the run continues even if no peer bytes ever
        // arrive.
        await(() -> second.getP2pDownloaded() > 0);
        for (long sn = 2; sn <= 4; sn++) {
            play("second", second, server, sn);
        }
        System.out.printf("first: http %d KB, p2p down %d KB, up %d KB%n",
                first.getHttpDownloaded(), first.getP2pDownloaded(), first.getP2pUploaded());
        System.out.printf("second: http %d KB, p2p down %d KB, up %d KB%n",
                second.getHttpDownloaded(), second.getP2pDownloaded(), second.getP2pUploaded());

        // peers[0] is the first node's Peer for the second; the await lasts until the second
        // node's Peer has been removed, or 10 s pass.
        peers[0].close();
        await(() -> second.getPeerCount() == 0);
        first.destroy();
        second.destroy();
        server.shutdown();
    }

    /**
     * Starts the segment server, the HTTP client and a VOD stream of sns up to 10, with range
     * resuming.
     */
    static MockWebServer start() throws IOException {
        HttpClientHolder.init(10000);
        // These static stream facts are read by each PeerScheduler when it is made, so they must
        // be set before node().
        com.cdnbye.core.tracking.a_2.live = false;
        com.cdnbye.core.tracking.a_2.endSn = 10;
        com.cdnbye.core.tracking.a_2.rangeResume = true;
        return serve();
    }

    /**
     * Serves /seg-{sn}.ts, SIZE bytes each, the rest of it for a Range; 404 for any other path.
     */
    private static MockWebServer serve() throws IOException {
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                Matcher path = Pattern.compile("/seg-(\\d+)\\.ts").matcher(request.getPath());
                if (!path.matches()) {
                    return new MockResponse().setResponseCode(404);
                }
                byte[] data = bytes(Long.parseLong(path.group(1)));
                String range = request.getHeader("Range");
                // Keeps only the digits of the header: "bytes=98304-" gives 98304, so the reply is
                // a 206 with the last 4596 bytes.
                int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
                return new MockResponse().setResponseCode(range == null ? 200 : 206)
                        .setHeader("Content-Type", "video/mp2t")
                        .setBody(new Buffer().write(data, from, data.length - from));
            }
        });
        // Port 0 lets the system pick a free port; server.url() reports it.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        return server;
    }

    static byte[] bytes(long sn) {
        byte[] data = new byte[SIZE];
        for (int i = 0; i < SIZE; i++) {
            // Each byte depends on sn and position and wraps modulo 256, so the content of each sn
            // differs.
            data[i] = (byte) (sn + i);
        }
        return data;
    }

    /**
     * A node with a cache directory of its own and prefetch enabled.
     */
    static PeerScheduler node(P2pConfig config, P2pStatisticsListener listener) throws IOException {
        // Each node gets its own temporary directory so the two disk tiers do not share files; the
        // path must be set before the constructor reads it.
        com.cdnbye.core.tracking.a_2.cacheDir = Files.createTempDirectory("p2p-cache").toString();
        PeerScheduler node = new PeerScheduler(config, listener);
        node.setPrefetchEnabled(true);
        return node;
    }

    /**
     * Gives each node a Peer for the other, relaying their signals as a tracker would, and waits
     * until both channels are open.
     */
    static Peer[] connect(PeerScheduler first, PeerScheduler second, P2pConfig config) {
        Peer[] peers = new Peer[2];
        // Signals wait until both Peers are made and added.
        synchronized (peers) {
            // The first node's Peer for the second is the offering side; its signals go to
            // peers[1], and peers[1]'s go back to peers[0].
            peers[0] = new Peer("second", true, config, signal -> relay(peers, 1, signal));
            peers[1] = new Peer("first", false, config, signal -> relay(peers, 0, signal));
            first.addPeer(peers[0], new JSONArray());
            second.addPeer(peers[1], new JSONArray());
        }
        // isIdle needs ready, so this waits until both channels are open, or 10 s.
        await(() -> peers[0].isIdle() && peers[1].isIdle());
        return peers;
    }

    private static void relay(Peer[] peers, int to, JSONObject signal) {
        // Besides waiting for construction, the lock keeps one relayed handleSignal call from
        // overlapping another.
        synchronized (peers) {
            peers[to].handleSignal(signal);
        }
    }

    /**
     * What the player does: hands the segment over and waits on it.
     */
    static Segment load(PeerScheduler node, MockWebServer server, long sn) throws InterruptedException {
        Segment segment = new Segment("seg-" + sn, sn, server.url("/seg-" + sn + ".ts").toString(), DURATION);
        // The lock is taken before loadSegment, so a loader's notify cannot come before the wait
        // starts; the wait gives up after 10 s.
        synchronized (segment) {
            node.loadSegment(segment, new HashMap<>());
            segment.wait(10000);
        }
        return segment;
    }

    private static void play(String name, PeerScheduler node, MockWebServer server, long sn) throws InterruptedException {
        long http = node.getHttpDownloaded();
        long p2p = node.getP2pDownloaded();
        Segment segment = load(node, server, sn);
        // The counters grow just after the player is woken.
        await(() -> node.getHttpDownloaded() != http || node.getP2pDownloaded() != p2p, 500);
        // HTTP wins if its counter grew, then the peer; if neither grew, the segment counts as a
        // cache hit, after the full 500 ms wait.
        String from = node.getHttpDownloaded() > http ? "HTTP" : node.getP2pDownloaded() > p2p ? "peer" : "cache";
        System.out.printf("%s: sn %d from %s, %d bytes%n", name, sn, from, segment.getBufLength());
    }

    static void await(BooleanSupplier condition) {
        await(condition, 10000);
    }

    private static void await(BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        // Polls every 10 ms until the condition holds or the time runs out; an interrupt ends the
        // wait early.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private static P2pStatisticsListener printer(String name) {
        return new P2pStatisticsListener() {
            @Override
            public void onHttpDownloaded(long kb) {
                System.out.printf("  %s: +%d KB over HTTP%n", name, kb);
            }

            @Override
            public void onP2pDownloaded(long kb) {
                System.out.printf("  %s: +%d KB from a peer%n", name, kb);
            }

            @Override
            public void onP2pUploaded(long kb) {
                System.out.printf("  %s: +%d KB to a peer%n", name, kb);
            }

            @Override
            public void onPeers(List<String> peerIds) {
                System.out.printf("  %s: peers %s%n", name, peerIds);
            }
        };
    }
}
