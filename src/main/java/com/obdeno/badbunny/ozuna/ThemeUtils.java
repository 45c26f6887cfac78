/*
 * Reads theme values in two ways. resolveResourceId and resolveColor resolve an attribute against
 * a context's current theme. getTextColor and getInactiveColor read through obtainStyledAttributes
 * on a context wrapped by getThemeContext, with a fallback when the theme has no such color.
 */
package com.obdeno.badbunny.ozuna;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colors from the app's themes, such as the toolbar theme the screens color their controls
 * with.
 */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource id a theme attribute points at, or 0 when it doesn't resolve. */
    static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The color a theme attribute holds, or 0 when it doesn't resolve. */
    static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.data : 0;
    }

    static Context getThemeContext(Context context, int themeResId) {
        // Layers the given theme over a copy of the context's own theme, so attributes it sets win
        // and the rest fall through.
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The primary text color of a themed context. */
    static int getTextColor(Context themeContext) {
        // -1 is opaque white, used when the theme has no primary text color.
        return readColor(themeContext, android.R.attr.textColorPrimary, -1);
    }

    /** The secondary text color of a themed context, or the active color at half strength. */
    static int getInactiveColor(Context themeContext, int activeColor) {
        return readColor(themeContext, android.R.attr.textColorSecondary,
                (activeColor & 0x00FFFFFF) | 0x80000000);
    }

    private static int readColor(Context themeContext, int attr, int fallback) {
        TypedArray array = themeContext.obtainStyledAttributes(new int[]{attr});
        try {
            return array.getColor(0, fallback);
        } finally {
            // Recycled in finally, so the styled array is released even if getColor throws.
            array.recycle();
        }
    }
}
