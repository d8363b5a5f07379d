/*
 * Shows the signed-in user's messages by passing the kind "messages" to ForumListActivity.
 */
package com.appyet.activity.forum;

import com.feed.explorer.R;

/**
 * The signed-in user's messages.
 */
public class ForumMessageActivity extends ForumListActivity {
    public ForumMessageActivity() {
        super("messages", R.string.messages);
    }
}
