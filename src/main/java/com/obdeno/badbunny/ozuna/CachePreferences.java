package com.obdeno.badbunny.ozuna;

/**
 * The cache's settings. Caching is on: the app offers no switch for it.
 */
public class CachePreferences {

    public static boolean isCacheEnabled() {
        return true;
    }
}
