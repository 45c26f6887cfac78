/*
 * Static settings lookups only; the private constructor keeps the class from being instantiated.
 */
package com.obdeno.badbunny.ozuna;

import android.content.Context;

/** The player settings the screens read when they start. */
final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /** The app plays every track by streaming it, so STREAM is its only player type. */
    static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
