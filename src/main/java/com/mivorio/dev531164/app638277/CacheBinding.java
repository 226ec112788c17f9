package com.mivorio.dev531164.app638277;

/**
 * What AudioCacheService offers to the sections that hold it; its listener hears every status
 * change of an entry.
 */
public interface CacheBinding {
    /**
     * Entries are told apart only by fileName, so tracks with one URI share one status.
     */
    interface StatusListener {
        /**
         * fileName is the key of the entry (the track's URI).
         */
        void onStatusChanged(String fileName, CacheItem.CacheState state);
    }
}
