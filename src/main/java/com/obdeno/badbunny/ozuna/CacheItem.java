/*
 * Holds one audio cache entry's changeable fields, keyed by the track's URI.
 */
package com.obdeno.badbunny.ozuna;

/**
 * One entry of the audio cache: a track's key (its URI), the file it was downloaded to, its state,
 * whether that file is kept (pinned) and the playback position the screens keep for it.
 */
public class CacheItem {

    public enum CacheState {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * One instance is shared by every getEmpty caller, and its fields are public and changeable.
     */
    private static final CacheItem EMPTY = new CacheItem("");

    public final String key;
    public String path = "";
    public CacheState state = CacheState.READY;
    public boolean pinned;
    public int position;

    public CacheItem(String key) {
        this.key = key;
    }

    /**
     * The item handed out for a key that has none: no file, READY, not pinned.
     */
    public static CacheItem getEmpty() {
        return EMPTY;
    }
}
