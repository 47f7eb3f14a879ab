/*
 * Checks PeerScheduler and the segment cache under Robolectric, reusing the server, node, load and
 * byte helpers of Example. Each test starts a fresh server through Example.start, which also
 * resets the static stream facts (live, endSn, rangeResume) that a test may have changed. The
 * recorder logs every statistics callback as a string, in order, into events.
 */
package app.p2p.scheduler;

import static app.p2p.scheduler.Example.await;
import static app.p2p.scheduler.Example.bytes;
import static app.p2p.scheduler.Example.load;
import static app.p2p.scheduler.Example.node;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.webrtc.net.DataBudget;

import com.alibaba.fastjson.JSONArray;
import com.cdnbye.core.segment.Segment;
import com.cdnbye.core.segment.f;
import com.cdnbye.sdk.P2pConfig;
import com.cdnbye.sdk.P2pStatisticsListener;

import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PeerSchedulerTest {

    MockWebServer server;
    /**
     * A concurrent list, because callbacks arrive on HTTP threads while the test thread reads it.
     */
    final List<String> events = new CopyOnWriteArrayList<>();
    final P2pStatisticsListener recorder = new P2pStatisticsListener() {
        public void onHttpDownloaded(long kb) { events.add("http " + kb); }
        public void onP2pDownloaded(long kb) { events.add("p2p " + kb); }
        public void onP2pUploaded(long kb) { events.add("up " + kb); }
        public void onPeers(List<String> peerIds) { events.add("peers " + peerIds); }
    };

    @Before
    public void setUp() throws Exception {
        server = Example.start();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void httpLoadFillsTheSegmentCachesItAndCountsWholeKb() throws Exception {
        PeerScheduler node = node(new P2pConfig(), recorder);
        Segment segment = new Segment("seg-1", 1, server.url("/seg-1.ts").toString(), 10);
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Player", "test");
        synchronized (segment) {
            node.loadSegment(segment, headers);
            segment.wait(10000);
        }
        assertArrayEquals(bytes(1), segment.getBuffer());
        assertEquals("video/mp2t", segment.getContentType());
        // takeRequest returns the first request the server recorded, here the only one.
        assertEquals("test", server.takeRequest().getHeader("X-Player"));
        await(() -> events.contains("http 100"));
        assertEquals(List.of("http 100"), events);
        assertEquals(100, node.getHttpDownloaded());
        assertTrue(node.cache.a("seg-1"));
        assertTrue(node.loadedSns.contains(1L));
    }

    @Test
    public void aFailingUrlCompletesTheSegmentWithoutBuffer() throws Exception {
        PeerScheduler node = node(new P2pConfig(), recorder);
        // The dispatcher answers /missing with 404, and nothing listens on port 1, so one fails by
        // HTTP status and the other by connection.
        Segment missing = new Segment("seg-1", 1, server.url("/missing").toString(), 10);
        Segment refused = new Segment("seg-2", 2, "http://127.0.0.1:1/seg-2.ts", 10);
        for (Segment segment : new Segment[]{missing, refused}) {
            synchronized (segment) {
                node.loadSegment(segment, new HashMap<>());
                segment.wait(10000);
            }
            assertTrue(segment.isCompleted());
            assertNull(segment.getBuffer());
        }
        // A failed load leaves nothing in the cache.
        assertFalse(node.cache.a("seg-1"));
    }

    @Test
    public void aCachedSegmentComesFromTheCacheAndAddsItsDuration() throws Exception {
        PeerScheduler node = node(new P2pConfig(), recorder);
        load(node, server, 1);
        await(() -> node.cache.a("seg-1"));
        DataBudget.getInstance().markStart();
        // The budget is set to 0 after markStart, so a remaining value of at least 9 shows the
        // cache hit credited about the segment's 10 s.
        DataBudget.getInstance().setBudget(0f);
        Segment again = load(node, server, 1);
        assertArrayEquals(bytes(1), again.getBuffer());
        assertTrue(DataBudget.getInstance().getRemaining() >= Example.DURATION - 1);
        // One request in all shows the second load never reached the server.
        assertEquals(1, server.getRequestCount());

        // A miss still wakes the waiter, with no buffer.
        Segment gone = new Segment("seg-9", 9, null, 10);
        long start = System.currentTimeMillis();
        synchronized (gone) {
            // The task loads an id the cache never held; finishing in under 5000 ms shows the
            // waiter was notified rather than timed out.
            new Thread(new CacheLoadTask(node, "seg-9", gone)).start();
            gone.wait(5000);
        }
        assertTrue(System.currentTimeMillis() - start < 5000);
        assertNull(gone.getBuffer());
    }

    @Test
    public void liveDropsTheBookkeepingOfAnEvictedSegment() throws Exception {
        // Stays true until the next setUp, where Example.start sets it back to false.
        com.cdnbye.core.tracking.a_2.live = true;
        P2pConfig config = new P2pConfig();
        // A memory limit of 1 makes loading sn 2 evict sn 1.
        config.setMemoryCacheCountLimit(1);
        PeerScheduler node = node(config, recorder);
        load(node, server, 1);
        await(() -> node.loadedSns.contains(1L));
        load(node, server, 2);
        await(() -> node.loadedSns.contains(2L));
        assertFalse(node.loadedSns.contains(1L));
        assertFalse(node.segmentIds.containsKey(1L));
        assertTrue(node.segmentIds.containsKey(2L));
    }

    @Test
    public void theDiskTierKeepsEvictedSegmentsWithinItsSize() throws Exception {
        List<String> evicted = new ArrayList<>();
        // maxSize is 257250 bytes: two 102916-byte files fit, and a third forces the oldest out.
        f cache = new f(1, true, Example.SIZE * 5 / 2, true, Files.createTempDirectory("tier").toString());
        cache.a(new f.a_2() {
            public void a(long sn) { evicted.add("memory " + sn); }
            public void b(long sn) { evicted.add("cache " + sn); }
        });
        for (long sn = 1; sn <= 3; sn++) {
            Segment segment = new Segment("seg-" + sn);
            segment.setBuffer(bytes(sn));
            segment.setContentType("video/test");
            cache.a(segment.getSegId(), segment);
        }
        // Putting seg-2 evicts seg-1 from memory, but its file keeps it cached. Putting seg-3
        // evicts seg-2 from memory, and the disk trim then removes seg-1, which is in neither tier
        // any more.
        assertEquals(List.of("memory 1", "memory 2", "cache 1"), evicted);
        assertFalse(cache.a("seg-1"));
        // seg-2 now exists only on disk; its sn comes from the disk map.
        Segment fromDisk = cache.b("seg-2");
        assertArrayEquals(bytes(2), fromDisk.getBuffer());
        assertEquals("video/test", fromDisk.getContentType());
        assertEquals(2, fromDisk.getSN());
        // Closing empties memory and deletes every file, so even seg-3 is gone.
        cache.a();
        assertNull(cache.b("seg-3"));
    }

    @Test
    public void destroyStopsTheCheckReleasesTheCacheAndClearsThePeers() throws Exception {
        PeerScheduler node = node(new P2pConfig(), recorder);
        // A second node with no listener has to be destroyable as well.
        PeerScheduler other = node(new P2pConfig(), null);
        node.addPeer(new Peer("remote", false, new P2pConfig(), signal -> { }), new JSONArray());
        node.destroy();
        other.destroy();
        assertEquals(0, node.getPeerCount());
        assertEquals("peers []", events.get(events.size() - 1));
        // No task left on the main looper shows the periodic check was stopped.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
        // The cache is released asynchronously, hence the wait.
        await(() -> node.cache == null);
        assertNull(node.cache);
        // Bytes reported after destroy are no longer counted.
        node.onSegmentDownloaded("remote", "seg-5", bytes(5));
        assertEquals(0, node.getP2pDownloaded());
    }

    @Test
    public void countersAreInWholeKbAndReductionsClampAtZero() throws Exception {
        PeerScheduler node = node(new P2pConfig(), recorder);
        // 5119 bytes round down to 4 KB, and the 3072 uploaded bytes to 3 KB.
        node.onSegmentDownloaded("remote", "seg-1", new byte[4 * 1024 + 1023]);
        node.onBytesUploaded("remote", "seg-1", 1, 3 * 1024);
        node.httpDownloaded = 5;
        assertEquals(4, node.getP2pDownloaded());
        assertEquals(3, node.getP2pUploaded());
        // 5 - 2 gives 3; 4 - 10 clamps to 0; 3 - 3 gives 0.
        node.reduceHttpDownloaded(2);
        node.reduceP2pDownloaded(10);
        node.reduceP2pUploaded(3);
        assertEquals(3, node.getHttpDownloaded());
        assertEquals(0, node.getP2pDownloaded());
        assertEquals(0, node.getP2pUploaded());
    }
}
