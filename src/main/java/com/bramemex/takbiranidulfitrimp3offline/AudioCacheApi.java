package com.bramemex.takbiranidulfitrimp3offline;

/**
 * The audio cache as its clients see it.
 */
public interface AudioCacheApi {

    /** Told of every change of an item's status. */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheItemStatus status);
    }
}
