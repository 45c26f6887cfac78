/*
 * Gives screens static calls to load a banner into an ad layout and to refresh it; both return at
 * once and change nothing.
 */
package com.obdeno.badbunny.ozuna;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: the screens ask it to load and refresh their banner, and it loads
 * no ad, so the ad layout stays empty.
 */
final class AdManager {
    private AdManager() {
    }

    static void loadAd(Activity activity, LinearLayout adLayout) {
    }

    static void refresh() {
    }
}
