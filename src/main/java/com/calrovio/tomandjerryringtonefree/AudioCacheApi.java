/*
 * Declares the callback through which a cache map reports an entry's changed status.
 */
package com.calrovio.tomandjerryringtonefree;

public interface AudioCacheApi {
    interface StatusListener {
        void onStatusChanged(String filename, CacheItem.Status status);
    }
}
