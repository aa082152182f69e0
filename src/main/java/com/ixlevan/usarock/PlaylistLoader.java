package com.ixlevan.usarock;

/**
 * Marks a component that owns the audio cache state of playlist items (AudioCacheService). It
 * declares no methods; it carries the listener type through which the cache map reports each
 * item's state change.
 */
public interface PlaylistLoader {

    /**
     * Told of every cache state change, with the item's key (its uri) and the new state.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState cacheState);
    }
}
