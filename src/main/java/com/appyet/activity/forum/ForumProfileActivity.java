package com.appyet.activity.forum;

import com.feed.explorer.R;

/**
 * A member's profile (ARG_USER_ID, titled ARG_USER_NAME).
 */
public class ForumProfileActivity extends ForumListActivity {
    public ForumProfileActivity() {
        super("profile", R.string.profile);
    }
}
