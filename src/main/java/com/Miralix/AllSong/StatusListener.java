/*
 * One-method callback an AudioCacheMap uses to report an entry's new cache state.
 */
package com.Miralix.AllSong;

/**
 * Told by an AudioCacheMap when an entry changes, with the entry's source URI and its state.
 */
public interface StatusListener {
    void onStatusChanged(String fromUri, CacheItem.CacheState state);
}
