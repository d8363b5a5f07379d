/*
 * Shows the forum's conversations by passing the kind "conversations" and its title to
 * ForumListActivity.
 */
package com.appyet.activity.forum;

import com.feed.explorer.R;

/**
 * The signed-in user's conversations.
 */
public class ForumConversationActivity extends ForumListActivity {
    public ForumConversationActivity() {
        super("conversations", R.string.conversations);
    }
}
