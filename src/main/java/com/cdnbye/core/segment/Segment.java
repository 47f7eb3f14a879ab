package com.cdnbye.core.segment;

/**
 * One HLS segment. Its id has the form {@code <name>-<sn>}; loadSegment fills it asynchronously,
 * and the player waits on its monitor until a loader calls notify.
 */
public class Segment {

    private final String segId;
    private final long sn;
    private final String urlString;
    private final float duration;
    /**
     * Volatile because a loader thread fills these while the player thread reads them.
     */
    private volatile byte[] buffer;
    private volatile String contentType;
    private volatile boolean completed;

    /**
     * The sn is the number after the last '-', or the whole id when it has no '-'.
     */
    public Segment(String segId) {
        // "seg-12" gives 12, and "7" gives 7, since lastIndexOf returns -1 and the substring
        // starts at 0. A non-numeric tail throws NumberFormatException. The URL is null and the
        // duration is 0.
        this(segId, Long.parseLong(segId.substring(segId.lastIndexOf('-') + 1)), null, 0);
    }

    public Segment(String segId, long sn, String urlString, float duration) {
        this.segId = segId;
        this.sn = sn;
        this.urlString = urlString;
        this.duration = duration;
    }

    /**
     * Used when a response or a cached file carries no Content-Type.
     */
    public static String getDefaultContentType() {
        return "video/mp2t";
    }

    public String getSegId() {
        return segId;
    }

    public long getSN() {
        return sn;
    }

    public String getUrlString() {
        return urlString;
    }

    /**
     * In seconds.
     */
    public float getDuration() {
        return duration;
    }

    public byte[] getBuffer() {
        return buffer;
    }

    public void setBuffer(byte[] buffer) {
        this.buffer = buffer;
    }

    public int getBufLength() {
        // 0 while no buffer is set.
        return buffer == null ? 0 : buffer.length;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }
}
