package app.core.util;

import android.graphics.Color;

/**
 * Picks black or white, whichever reads better on a given background colour.
 */
public final class ColorUtils {
    private ColorUtils() {
    }

    public static int getContrastColor(int color) {
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return luminance > 0.5 ? Color.BLACK : Color.WHITE;
    }
}
