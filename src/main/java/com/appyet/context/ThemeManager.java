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
    private final Context context;
    private final SharedPreferences prefs;

    public ThemeManager(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        prefs = this.context.getSharedPreferences(this.context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    public boolean isDarkTheme() {
        return prefs.getBoolean("dark_theme", false);
    }

    public AppTheme getAppTheme() {
        AppTheme theme = new AppTheme();
        theme.ActionBarBgColor = ContextCompat.getColor(context, isDarkTheme() ? R.color.main_background_dark : R.color.primary);
        return theme;
    }

    public void styleSnackbar(Snackbar snackbar) {
        boolean dark = isDarkTheme();
        snackbar.getView().setBackgroundColor(ContextCompat.getColor(context, dark ? R.color.card_background_light : R.color.theme_light_title));
        TextView text = snackbar.getView().findViewById(R.id.snackbar_text);
        if (text != null)
            text.setTextColor(ContextCompat.getColor(context, dark ? R.color.theme_light_title : R.color.theme_dark_title));
        snackbar.setActionTextColor(ContextCompat.getColor(context, R.color.accent));
    }

    public static class AppTheme {
        public int ActionBarBgColor;
    }
}
