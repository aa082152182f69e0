package com.ixlevan.usarock;

/**
 * The cache entry of one audio item, kept by AudioCacheMap under the item's uri. The screens
 * read it to show and sync the cache state of their rows.
 */
public class CacheItem {

    /**
     * The download state set by AudioCacheService, and the playback state the screens mark on
     * the item the service is playing.
     */
    public enum CacheState {
        NONE,
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    public CacheState state = CacheState.NONE;

    /**
     * The cache file name relative to the cache directory, or null before one is assigned.
     */
    public String fileName;

    /**
     * Set while the item counts as downloaded, that is, while its cached file should exist.
     */
    public boolean flagged;

    /**
     * Download progress in percent.
     */
    public int progress;

    /**
     * An item in state NONE with no file, for a uri that no cache map holds.
     */
    public static CacheItem emptyItem() {
        return new CacheItem();
    }
}
