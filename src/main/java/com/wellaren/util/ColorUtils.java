/*
 * Picks black or white to stand on a given background colour.
 */
package com.wellaren.util;

import android.graphics.Color;

public final class ColorUtils {

    private ColorUtils() {
    }

    /** White or black, whichever reads better on the given colour (by its perceived brightness). */
    public static int getContrastColor(final int color) {
        // The channels are weighted 299, 587 and 114 per mille. For example, #FFEB3B gives 220, so
        // black, and #3F51B5 gives 87, so white.
        final int brightness = (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;
        return brightness >= 128 ? Color.BLACK : Color.WHITE;
    }
}
