package com.mivorio.dev531164.app638277;

import android.os.Environment;

/**
 * The rules for offline copies. The copies live on the shared storage (see
 * AudioCacheMap.getCacheDirectory), so the rules follow its state.
 */
public final class CachePolicy {
    private CachePolicy() {
    }

    /**
     * Whether copies can be written and deleted now: the storage is mounted read-write.
     */
    public static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Whether entries keep their copies. Copies can still be played from storage that is mounted
     * read-only; otherwise they are out of reach and their entries drop the cached flag.
     */
    public static boolean isCacheEnabled() {
        String state = Environment.getExternalStorageState();
        // The state is read once, so both comparisons judge the same state even if the storage
        // changes meanwhile.
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /**
     * Whether queued downloads are started again by themselves (the sections' cache sync): whenever
     * copies can be written.
     */
    public static boolean isAutoDownloadEnabled() {
        // Auto download follows isAvailable exactly, so storage mounted read-only keeps its copies
        // but starts no downloads.
        return isAvailable();
    }
}
