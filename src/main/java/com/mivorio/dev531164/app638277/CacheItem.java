package com.mivorio.dev531164.app638277;

/**
 * The offline-copy entry of one track in an AudioCacheMap.
 */
public class CacheItem {
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheState state = CacheState.NONE;
    /**
     * True while the entry has a copy in the cache directory, under fileName.
     */
    public boolean cached;
    public String fileName = "";
    /**
     * The saved playback position in milliseconds.
     */
    public int progress;

    public CacheItem() {
    }

    /**
     * Copies every field, so changing the copy leaves the original entry as it was.
     */
    CacheItem(CacheItem other) {
        state = other.state;
        cached = other.cached;
        fileName = other.fileName;
        progress = other.progress;
    }

    /**
     * A fresh entry: state NONE, not cached, no file name, progress 0.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
