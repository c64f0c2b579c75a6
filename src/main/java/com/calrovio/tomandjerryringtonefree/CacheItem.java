/*
 * A plain mutable record with no locking of its own; AudioCacheMap guards its fields.
 */
package com.calrovio.tomandjerryringtonefree;

/**
 * One entry of an AudioCacheMap: the cached file's name in the cache folder and its state.
 */
public class CacheItem {
    public enum Status {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public String fileName = "";
    public boolean downloaded;
    public Status status = Status.READY;
    public int progress;

    /**
     * Returns a new object on each call, so changing one never affects another.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
