/*
 * Shows forum search results through ForumListActivity with the kind "search".
 */
package com.appyet.activity.forum;

import com.feed.explorer.R;

/**
 * Forum topics matching ARG_SEARCH_QUERY.
 */
public class ForumSearchActivity extends ForumListActivity {
    public ForumSearchActivity() {
        super("search", R.string.search);
    }
}
