package com.appyet.activity.forum;

import com.feed.explorer.R;

/**
 * The forum's settings, for a signed-in user.
 */
public class ForumSettingsActivity extends ForumListActivity {
    public ForumSettingsActivity() {
        super("settings", R.string.forum_settings);
    }
}
