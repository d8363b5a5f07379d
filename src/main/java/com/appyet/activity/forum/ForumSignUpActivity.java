package com.appyet.activity.forum;

/**
 * Registers a new user on the forum of ARG_MODULE_ID, then is signed in as ForumSignInActivity.
 */
public class ForumSignUpActivity extends ForumSignInActivity {
    public ForumSignUpActivity() {
        signUp = true;
    }
}
