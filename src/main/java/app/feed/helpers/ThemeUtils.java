/*
 * Sets an activity's window background to the dark or light main colour, as the theme manager
 * reports at call time. It must be called again after a theme change.
 */
package app.feed.helpers;

import android.app.Activity;

import com.appyet.context.ApplicationContext;
import com.feed.explorer.R;

/**
 * Gives an activity's window the background of the current theme.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    public static void apply(Activity activity) {
        ApplicationContext appContext = (ApplicationContext) activity.getApplicationContext();
        activity.getWindow().setBackgroundDrawableResource(appContext.themeManager.isDarkTheme()
                ? R.color.main_background_dark : R.color.main_background_light);
    }
}
