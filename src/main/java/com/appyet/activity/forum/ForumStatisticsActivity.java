/*
 * Shows the forum's statistics through ForumListActivity with the kind "statistics".
 */
package com.appyet.activity.forum;

import com.feed.explorer.R;

/**
 * The forum's statistics.
 */
public class ForumStatisticsActivity extends ForumListActivity {
    public ForumStatisticsActivity() {
        super("statistics", R.string.statistics);
    }
}
