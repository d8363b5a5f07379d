package com.appyet.activity.forum;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The forum's settings, for a signed-in user; the account page offers no row that opens it.
 */
public class ForumSettingsActivity extends AppCompatActivity {
}
