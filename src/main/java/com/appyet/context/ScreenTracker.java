package com.appyet.context;

import app.feed.core.ViewTypes.ScreenName;

/**
 * Remembers which screen is showing.
 */
public class ScreenTracker {
    private ScreenName currentScreen;

    public void setCurrentScreen(ScreenName screen) {
        currentScreen = screen;
    }
}
