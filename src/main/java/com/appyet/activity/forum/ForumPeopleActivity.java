/*
 * Lists the forum's members through ForumListActivity with the kind "people".
 */
package com.appyet.activity.forum;

import com.feed.explorer.R;

/**
 * The forum's members.
 */
public class ForumPeopleActivity extends ForumListActivity {
    public ForumPeopleActivity() {
        super("people", R.string.people);
    }
}
