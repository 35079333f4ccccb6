package com.mivorio.dev663676.app715551;

/**
 * Implemented by the cache service; its StatusListener hears every change of a cache record.
 */
public interface CacheListener {

    interface StatusListener {
        void onStatusChanged(String sourceUri, CacheItem.CacheState state);
    }
}
