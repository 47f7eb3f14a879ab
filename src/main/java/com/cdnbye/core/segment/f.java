/*
 * Keeps segments in two tiers keyed by segment id. Putting a segment stores it in an
 * insertion-ordered memory map and evicts the eldest past the count limit. It then writes a file
 * (content type, length, bytes) unless one exists, and deletes the oldest files until their total
 * fits maxSize. Lookup tries memory first and then rebuilds a Segment from its file. The listener
 * hears of each segment leaving memory, and also whenever a segment is in neither tier. Every
 * public method is synchronized on the cache.
 */
package com.cdnbye.core.segment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The segment cache: a memory tier of at most memoryCountLimit segments and, when enabled, a disk
 * tier under cacheDir whose files stay within maxSize bytes. The oldest leave first.
 */
public class f {

    /**
     * Told a(sn) when a segment leaves memory, and b(sn) when it leaves the cache altogether.
     */
    public interface a_2 {
        void a(long sn);

        void b(long sn);
    }

    private final int memoryCountLimit;
    private final boolean memoryEnabled;
    private final long maxSize;
    private final boolean diskEnabled;
    private final File dir;
    /**
     * Insertion order: putting an existing id again keeps its place, so eviction follows first
     * insertion, not use.
     */
    private final LinkedHashMap<String, Segment> memory = new LinkedHashMap<>();
    /** Segment ids on disk, oldest first, with their sns. */
    private final LinkedHashMap<String, Long> disk = new LinkedHashMap<>();
    /**
     * Sum of the file lengths of the entries in disk.
     */
    private long diskSize;
    private a_2 listener;

    public f(int memoryCountLimit, boolean memoryEnabled, long maxSize, boolean diskEnabled, String cacheDir) {
        this.memoryCountLimit = memoryCountLimit;
        this.memoryEnabled = memoryEnabled;
        this.maxSize = maxSize;
        // The disk tier also needs a directory; with cacheDir null it stays off whatever the flag
        // says.
        this.diskEnabled = diskEnabled && cacheDir != null;
        this.dir = cacheDir == null ? null : new File(cacheDir);
        if (this.diskEnabled) {
            dir.mkdirs();
        }
    }

    public synchronized void a(a_2 listener) {
        this.listener = listener;
    }

    public synchronized boolean a(String segId) {
        return memory.containsKey(segId) || disk.containsKey(segId);
    }

    public synchronized Segment b(String segId) {
        Segment segment = memory.get(segId);
        // A memory hit is returned as stored; an id found in neither tier gives null.
        if (segment != null || !disk.containsKey(segId)) {
            return segment;
        }
        // Reads the fields in the order a(segId, segment) writes them. The rebuilt segment has no
        // URL and a duration of 0; on an IOException it returns null and the entry stays listed.
        try (DataInputStream in = new DataInputStream(new FileInputStream(file(segId)))) {
            segment = new Segment(segId, disk.get(segId), null, 0);
            segment.setContentType(in.readUTF());
            byte[] buffer = new byte[in.readInt()];
            in.readFully(buffer);
            segment.setBuffer(buffer);
            return segment;
        } catch (IOException e) {
            return null;
        }
    }

    public synchronized void a(String segId, Segment segment) {
        if (memoryEnabled) {
            memory.put(segId, segment);
            // Each put adds at most one entry, so removing one eldest keeps memory within the
            // limit: with a limit of 1, putting seg-2 evicts seg-1.
            if (memory.size() > memoryCountLimit) {
                Iterator<Map.Entry<String, Segment>> eldest = memory.entrySet().iterator();
                Map.Entry<String, Segment> entry = eldest.next();
                long sn = entry.getValue().getSN();
                eldest.remove();
                if (listener != null) {
                    listener.a(sn);
                    // b is sent only when the evicted segment has no copy on disk.
                    if (!disk.containsKey(entry.getKey())) {
                        listener.b(sn);
                    }
                }
            }
        }
        // The disk write happens even with memory off; an id already on disk is skipped, so its
        // size is never counted twice.
        if (diskEnabled && !disk.containsKey(segId)) {
            File file = file(segId);
            try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
                out.writeUTF(segment.getContentType() == null ? Segment.getDefaultContentType() : segment.getContentType());
                out.writeInt(segment.getBufLength());
                out.write(segment.getBuffer());
            } catch (IOException e) {
                // A failed write removes the partial file and returns before the id or its size
                // are recorded.
                file.delete();
                return;
            }
            disk.put(segId, segment.getSN());
            diskSize += file.length();
            // With maxSize 257250 and files of 102916 bytes (2+10 for writeUTF of "video/test", 4
            // for the length, 102900 of data), three files make 308748, so the oldest goes and
            // 205832 remain. A single file larger than maxSize evicts itself.
            while (diskSize > maxSize && !disk.isEmpty()) {
                Iterator<Map.Entry<String, Long>> eldest = disk.entrySet().iterator();
                Map.Entry<String, Long> entry = eldest.next();
                eldest.remove();
                File old = file(entry.getKey());
                diskSize -= old.length();
                old.delete();
                // b is sent only when the segment is not still held in memory.
                if (listener != null && !memory.containsKey(entry.getKey())) {
                    listener.b(entry.getValue());
                }
            }
        }
    }

    /**
     * Closes the cache: memory is emptied and the disk tier's files deleted.
     */
    public synchronized void a() {
        // Nothing is reported to the listener when the cache is closed.
        memory.clear();
        for (String segId : disk.keySet()) {
            file(segId).delete();
        }
        disk.clear();
        diskSize = 0;
    }

    private File file(String segId) {
        try {
            // URL-encoding makes any segment id, including one containing '/', a single file name
            // inside dir.
            return new File(dir, URLEncoder.encode(segId, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
