/*
 * Answers fixed cache settings: caching always on, automatic downloading always off.
 */
package com.obdeno.badbunny.ozuna;

/**
 * The cache's settings. Caching is on: the app offers no switch for it.
 */
public class CachePreferences {

    public static boolean isCacheEnabled() {
        return true;
    }

    /** Queued tracks wait for the user's download: the app offers no automatic downloading. */
    public static boolean isAutoDownload() {
        return false;
    }
}
