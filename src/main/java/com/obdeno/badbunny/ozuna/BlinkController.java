/*
 * Repeats a step on the main thread every 500 ms from start until stop, running it once right away
 * on start.
 */
package com.obdeno.badbunny.ozuna;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a step on the main thread every half second between start and stop, such as blinking the
 * time of a paused track.
 */
class BlinkController {
    private static final long INTERVAL_MILLIS = 500;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable step;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            step.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    BlinkController(Runnable step) {
        this.step = step;
    }

    void start() {
        // Removing first keeps a second start from running two loops at double speed.
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    void stop() {
        handler.removeCallbacks(tick);
    }
}
