/*
 * Callback for track tag results, delivered with null when unreadable.
 */
package com.obdeno.badbunny.ozuna;

/**
 * Hears, on the main thread, the tags an AssetInfoTask or StreamInfoTask read: null when the file
 * could not be read.
 */
interface InfoListener {
    void onTrackInfo(TrackInfo info);
}
