/*
 * Collects a user name and password and sends them to the forum manager in a background task, to
 * sign in or, when signUp is set, to register. On success, the returned session cookie and form
 * token are saved for this module in preferences and made current in the forum manager, and the
 * screen finishes with RESULT_OK. On failure an error message is shown and the button is enabled
 * again.
 */
package com.appyet.activity.forum;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.appyet.context.ApplicationContext;
import com.feed.explorer.R;

import java.io.IOException;

import app.core.model.forum.ForumAccount;
import app.core.support.BaseAsyncTask;
import app.core.util.ErrorLogger;

/**
 * Signs in to the forum of ARG_MODULE_ID with a user name and password; on success stores the
 * session and returns RESULT_OK.
 */
public class ForumSignInActivity extends AppCompatActivity {
    /**
     * Read in onCreate, so a subclass must set it in its constructor, before onCreate runs. It
     * selects the titles, the flag passed to signIn and the failure text.
     */
    public boolean signUp;
    public ApplicationContext appContext;
    public long moduleId;
    public EditText userName;
    public EditText password;
    public Button submit;
    public TextView error;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getApplicationContext();
        // A missing ARG_MODULE_ID becomes 0.
        moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
        setContentView(R.layout.forum_sign_in);
        ((TextView) findViewById(R.id.forum_title)).setText(signUp ? R.string.sign_up : R.string.sign_in);
        userName = findViewById(R.id.forum_user_name);
        password = findViewById(R.id.forum_password);
        error = findViewById(R.id.forum_sign_in_error);
        submit = findViewById(R.id.forum_sign_in_submit);
        submit.setText(signUp ? R.string.sign_up : R.string.sign_in);
        // The fields are read on the main thread and arrive in the task as params[0] and
        // params[1].
        submit.setOnClickListener(v -> new SignInTask().execute(userName.getText().toString(), password.getText().toString()));
    }

    public class SignInTask extends BaseAsyncTask<String, Void, String[]> {
        /**
         * Written on the background thread and read in onPostExecute to tell a network failure
         * apart from any other failure.
         */
        private boolean unreachable;

        @Override
        public void onPreExecute() {
            // Disabling the button stops a second submit while one is still running.
            submit.setEnabled(false);
            error.setVisibility(View.GONE);
        }

        @Override
        public String[] doInBackground(String... params) {
            try {
                return appContext.forumManager.signIn(moduleId, signUp, params[0], params[1]);
            } catch (Exception ex) {
                ErrorLogger.log(ex);
                // An IOException counts as the server being unreachable. Any other exception
                // counts as a failed sign-in or sign-up.
                unreachable = ex instanceof IOException;
                return null;
            }
        }

        @Override
        public void onPostExecute(String[] session) {
            submit.setEnabled(true);
            if (session == null) {
                // Three possible messages: the load-failure text for an IOException, otherwise the
                // sign-up or sign-in failure text.
                error.setText(unreachable ? R.string.forum_load_failed : signUp ? R.string.forum_sign_up_failed : R.string.forum_sign_in_failed);
                error.setVisibility(View.VISIBLE);
                return;
            }
            ForumAccount account = appContext.forumManager.getForumAccount(moduleId);
            // session[0] is stored as the cookie and session[1] as the form token, both keyed by
            // this module's account. The same pair is also handed to the manager.
            appContext.preferences.setMobileSiteSessionCookie(account, session[0]);
            appContext.preferences.setMobileSiteFormToken(account, session[1]);
            appContext.forumManager.setSession(session[0], session[1]);
            account.user = null;
            // The caller receives RESULT_OK only on this success path. A failure keeps the screen
            // open.
            setResult(RESULT_OK);
            finish();
        }
    }
}
