package com.appyet.context;

import app.feed.core.ViewTypes.ScreenName;

/**
 * Told which screen is showing; nothing here reads it back.
 */
public class ScreenTracker {
    public void setCurrentScreen(ScreenName screen) {
    }
}
