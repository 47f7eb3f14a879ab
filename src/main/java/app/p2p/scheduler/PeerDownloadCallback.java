/*
 * Handles the outcome of a peer download started by loadSegment: success stores the bytes and
 * wakes the waiter, while failure either resumes the remainder over HTTP or fetches the whole
 * segment over HTTP and resets the peer.
 */
package app.p2p.scheduler;

import app.webrtc.net.DataBudget;

import com.cdnbye.core.segment.Segment;
import com.orhanobut.logger.Logger;

import java.util.Map;

class PeerDownloadCallback implements com.cdnbye.core.segment.b_2 {

    final PeerScheduler scheduler;
    final Peer peer;
    final long sn;
    final Segment segment;
    final Map headers;

    PeerDownloadCallback(PeerScheduler scheduler, Peer peer, long sn, Segment segment, Map headers) {
        this.scheduler = scheduler;
        this.peer = peer;
        this.sn = sn;
        this.segment = segment;
        this.headers = headers;
    }

    @Override
    public void a(String errMsg) {
        // Resumes only when a_2.g() is true, the peer is still requesting this number and some
        // bytes already arrived.
        if (com.cdnbye.core.tracking.a_2.g() && peer.getRequestingSn() == sn && peer.getReceivedLength() > 0) {
            // With 40000 bytes received the Range header becomes bytes=40000-; it is written into
            // the same map passed to loadSegment, and RangeHttpCallback appends the rest to this
            // buffer.
            byte[] buffer = peer.getPartialBuffer();
            Logger.i("continue download from " + segment.getUrlString() + " range: " + buffer.length + "-");
            // set range header
            headers.put("Range", "bytes=" + buffer.length + "-");
            com.cdnbye.core.segment.a_2.a(segment, headers, new RangeHttpCallback(this, buffer));
        } else {
            Logger.w("load Segment " + errMsg + " FromPeerById failed, turn to http");
            scheduler.loadFromHttp(segment, headers);
            peer.reset();
        }
    }

    @Override
    public void a(final byte[] data, String contentType) {
        DataBudget.getInstance().addBudget(segment.getDuration());
        // CheckPeersTask looks ahead from this number.
        scheduler.lastPeerSn = segment.getSN();
        synchronized (segment) {
            segment.setBuffer(data);
            segment.setContentType(contentType);
            segment.notify();
        }
    }

}
