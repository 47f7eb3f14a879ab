package com.cdnbye.core.tracking;

/**
 * Facts of the stream being played. In the full program the tracker sets them; here the host does.
 * PeerScheduler reads them when it is made.
 */
public class a_2 {

    /**
     * Volatile because the host sets these while other threads read them.
     */
    public static volatile boolean live;
    /** The last sn of a VOD stream: prefetching never looks past it. */
    public static volatile long endSn = -1;
    /**
     * Null by default.
     */
    public static volatile String cacheDir;
    /** Whether a failed peer download fetches only its missing rest over HTTP, with a Range. */
    public static volatile boolean rangeResume;

    public static boolean h() {
        return live;
    }

    /**
     * -1 by default.
     */
    public static long c() {
        return endSn;
    }

    public static String b() {
        return cacheDir;
    }

    public static boolean g() {
        return rangeResume;
    }
}
