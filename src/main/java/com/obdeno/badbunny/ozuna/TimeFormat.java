/*
 * Formats a playback time in milliseconds for display.
 */
package com.obdeno.badbunny.ozuna;

import java.util.Locale;

/** Playback times as the controls show them. */
final class TimeFormat {
    private TimeFormat() {
    }

    /** Milliseconds as m:ss; a negative time shows as 0:00. */
    static String format(int millis) {
        // E.g. 125000 ms gives 125 s, shown as "2:05"; minutes never wrap, so an hour shows as
        // "60:00".
        int seconds = Math.max(millis, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
