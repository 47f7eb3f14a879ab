/*
 * Receives the result of loadFromHttp: it wakes the thread waiting on the segment, may store the
 * bytes in the scheduler cache, and on the first load of a number records it and adds to the HTTP
 * statistics.
 */
package app.p2p.scheduler;

import com.cdnbye.core.segment.Segment;
import com.orhanobut.logger.Logger;

class HttpDownloadCallback implements com.cdnbye.core.segment.b_2 {

    final PeerScheduler scheduler;
    final Segment segment;
    final String segId;

    HttpDownloadCallback(PeerScheduler scheduler, Segment segment, String segId) {
        this.scheduler = scheduler;
        this.segment = segment;
        this.segId = segId;
    }

    /**
     * On failure the segment is marked completed with no buffer, and the waiter is still woken so
     * it does not block.
     */
    @Override
    public void a(String errMsg) {
        Logger.e("failed to request ts from %s", segment.getSegId());
        segment.setCompleted(true);
        synchronized (segment) {
            segment.notify();
        }
    }

    @Override
    public void a(byte[] data, String contentType) {
        Logger.d("receive ts from http size %d segId %s", data.length, segment.getSegId());
        // Skipped when the segment was already completed, such as after an earlier failure.
        if (!segment.isCompleted()) {
            segment.setBuffer(data);
            segment.setContentType(contentType);
            synchronized (segment) {
                segment.notify();
            }
        }

        // The cache is re-checked under its lock because the release task may close and null it
        // concurrently.
        com.cdnbye.core.segment.f cache = scheduler.cache;
        if (!com.cdnbye.core.segment.a_2.a_4 && cache != null && !cache.a(segment.getSegId())
                && segment.getBuffer() != null && segment.getBufLength() > 0) {
            synchronized (cache) {
                if (scheduler.cache != null) {
                    cache.a(segId, segment);
                }
            }
        }

        // A number already in loadedSns returns here, so its bytes are counted only once.
        if (scheduler.loadedSns.contains(segment.getSN())) {
            return;
        }

        scheduler.lastPeerSn = segment.getSN();
        scheduler.segmentIds.put(segment.getSN(), segId);
        scheduler.markLoaded(segment.getSN());

        // Whole kilobytes only: 1500 bytes add 1, 900 bytes add 0.
        long bytes = data.length / 1024;
        scheduler.httpDownloaded += bytes;
        if (scheduler.statisticsListener != null) {
            scheduler.statisticsListener.onHttpDownloaded(bytes);
        }
    }
}
