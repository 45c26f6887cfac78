/*
 * Resolves the app's primary color from the colorPrimary theme attribute and its name from the
 * app_name string, for screens that tint controls or build share text.
 */
package com.obdeno.badbunny.ozuna;

import android.content.Context;

/**
 * The app's own name and color, as the screens share them.
 */
final class AppSettings {
    private AppSettings() {
    }

    /** The app's primary theme color. */
    static int getThemeColor(Context context) {
        return ThemeUtils.resolveColor(context, R.attr.colorPrimary);
    }

    /** The app's name, as a share text names it; the same for every theme color. */
    static String getAppName(Context context, int themeColor) {
        return context.getString(R.string.app_name);
    }
}
