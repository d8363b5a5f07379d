package com.appyet.provider;

import android.content.SearchRecentSuggestionsProvider;

/**
 * Keeps the recent search queries shown as suggestions under the search field.
 */
public class SuggestionProvider extends SearchRecentSuggestionsProvider {
    public static final String AUTHORITY = "com.feed.explorer.suggestion.provider";
    public static final int MODE = DATABASE_MODE_QUERIES;

    public SuggestionProvider() {
        setupSuggestions(AUTHORITY, MODE);
    }
}
