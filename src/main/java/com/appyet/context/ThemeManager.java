/*
 * Turns the "dark_theme" preference into colours: getAppTheme builds the action bar colour and
 * styleSnackbar recolours a Snackbar's background, message and action. Each call reads the
 * preference again, so a change shows on the next call.
 */
package com.appyet.context;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.feed.explorer.R;
import com.google.android.material.snackbar.Snackbar;

/**
 * The light or dark theme (preference "dark_theme", light by default) and the colours that follow from it.
 */
public class ThemeManager {
    private final ApplicationContext appContext;
    private final SharedPreferences prefs;

    public ThemeManager(ApplicationContext appContext) {
        this.appContext = appContext;
        // packageName + "_preferences" is the file name Android's default shared preferences use,
        // so a settings screen writing "dark_theme" lands here.
        prefs = appContext.getSharedPreferences(appContext.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    public boolean isDarkTheme() {
        return prefs.getBoolean("dark_theme", false);
    }

    public AppTheme getAppTheme() {
        AppTheme theme = new AppTheme();
        theme.ActionBarBgColor = ContextCompat.getColor(appContext, isDarkTheme() ? R.color.main_background_dark : R.color.primary);
        return theme;
    }

    public void styleSnackbar(Snackbar snackbar) {
        boolean dark = isDarkTheme();
        // Background and text colours swap with the theme: on dark, theme_light_title text sits on
        // card_background_light; on light, theme_dark_title text sits on theme_light_title.
        snackbar.getView().setBackgroundColor(ContextCompat.getColor(appContext, dark ? R.color.card_background_light : R.color.theme_light_title));
        TextView text = snackbar.getView().findViewById(R.id.snackbar_text);
        // If the Material library's message view isn't found, the text keeps its default colour.
        if (text != null)
            text.setTextColor(ContextCompat.getColor(appContext, dark ? R.color.theme_light_title : R.color.theme_dark_title));
        snackbar.setActionTextColor(ContextCompat.getColor(appContext, R.color.accent));
    }

    public static class AppTheme {
        public int ActionBarBgColor;
    }
}
