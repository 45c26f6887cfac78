/*
 * Holds only the status callback, which AudioCacheMap.setItemStatus calls with the item's key and
 * its new state.
 */
package com.obdeno.badbunny.ozuna;

/**
 * What AudioCacheService offers its clients. For now that is the listener it tells of each item's
 * status change.
 */
public interface AudioCacheApi {

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState newStatus);
    }
}
