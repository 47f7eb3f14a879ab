/*
 * Finishes a peer download that failed partway: the remaining bytes come from an HTTP Range
 * request and are appended to the partial peer buffer, then the segment is woken, possibly cached
 * and recorded as loaded like a plain HTTP result.
 */
package app.p2p.scheduler;

import com.cdnbye.core.segment.Segment;
import com.orhanobut.logger.Logger;

class RangeHttpCallback implements com.cdnbye.core.segment.b_2 {

    final byte[] partialBuffer;
    final PeerDownloadCallback parent;

    RangeHttpCallback(PeerDownloadCallback parent, byte[] partialBuffer) {
        this.parent = parent;
        this.partialBuffer = partialBuffer;
    }

    /**
     * On failure the partial peer bytes are discarded; the segment is marked completed and its
     * waiter woken with no buffer.
     */
    @Override
    public void a(String errMsg) {
        Logger.e("failed to request ts from %s", parent.segment.getSegId());
        parent.segment.setCompleted(true);
        synchronized (parent.segment) {
            parent.segment.notify();
        }
    }

    @Override
    public void a(byte[] data, String contentType) {
        Logger.d("receive ts from http size %d segId %s", data.length, parent.segment.getSegId());
        if (!parent.segment.isCompleted()) {
            // For 40000 partial bytes and 60000 from HTTP, rData holds 100000, with the HTTP bytes
            // starting at offset 40000.
            byte[] rData = new byte[partialBuffer.length + data.length];
            System.arraycopy(partialBuffer, 0, rData, 0, partialBuffer.length);
            System.arraycopy(data, 0, rData, partialBuffer.length, data.length);

            parent.segment.setBuffer(rData);
            parent.segment.setContentType(contentType);
            synchronized (parent.segment) {
                parent.segment.notify();
            }
        }

        // Cached only when not shutting down and the buffer is non-empty; the check is repeated
        // under the lock because the release task may close and null the cache.
        com.cdnbye.core.segment.f cache = parent.scheduler.cache;
        if (!com.cdnbye.core.segment.a_2.a_4 && cache != null && !cache.a(parent.segment.getSegId())
                && parent.segment.getBuffer() != null && parent.segment.getBufLength() > 0) {
            synchronized (cache) {
                if (parent.scheduler.cache != null) {
                    cache.a(parent.segment.getSegId(), parent.segment);
                }
            }
        }

        // Already-loaded numbers stop here, leaving lastPeerSn and the statistics unchanged.
        if (parent.scheduler.loadedSns.contains(parent.segment.getSN())) {
            return;
        }

        parent.scheduler.lastPeerSn = parent.segment.getSN();
        parent.scheduler.segmentIds.put(parent.segment.getSN(), parent.segment.getSegId());
        parent.scheduler.markLoaded(parent.segment.getSN());

        // Only the HTTP part counts toward httpDownloaded, in whole kilobytes; the partial peer
        // bytes are not added.
        long bytes = data.length / 1024;
        parent.scheduler.httpDownloaded += bytes;
        if (parent.scheduler.statisticsListener != null) {
            parent.scheduler.statisticsListener.onHttpDownloaded(bytes);
        }
    }
}
