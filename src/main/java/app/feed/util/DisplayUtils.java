/*
 * Converts dp to pixels by scaling by the display density and rounding, for example 16dp at
 * density 1.5 gives 24px.
 */
package app.feed.util;

import android.content.Context;

/**
 * Converts density-independent pixels to pixels.
 */
public final class DisplayUtils {
    private DisplayUtils() {
    }

    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
