/*
 * Base screen for the forum lists. A subclass only supplies a kind string and a title resource.
 * This class loads rows of that kind from the forum manager in the background and shows them in a
 * two-line list. onCreate reads the module id and optional extras from the intent, builds the view
 * and starts the load. The task's result then hides the progress view, sets the empty-view text
 * and fills the adapter.
 */
package com.appyet.activity.forum;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.appyet.context.ApplicationContext;
import com.feed.explorer.R;

import app.core.support.BaseAsyncTask;
import app.core.util.ErrorLogger;

import java.util.List;
import java.util.Map;

/**
 * Shows one of the forum's lists (kind) for ARG_MODULE_ID, with ARG_SEARCH_QUERY and ARG_USER_ID
 * when given.
 */
public abstract class ForumListActivity extends AppCompatActivity {
    public final String kind;
    public final int titleRes;
    public ApplicationContext appContext;
    public long moduleId;
    public ListView listView;

    public ForumListActivity(String kind, int titleRes) {
        this.kind = kind;
        this.titleRes = titleRes;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getApplicationContext();
        // A missing ARG_MODULE_ID becomes 0.
        moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
        setContentView(R.layout.forum_list);
        String userName = getIntent().getStringExtra("ARG_USER_NAME");
        ((TextView) findViewById(R.id.forum_title)).setText(userName != null ? userName : getString(titleRes));
        listView = findViewById(R.id.forum_list);
        listView.setEmptyView(findViewById(R.id.forum_list_empty));
        // The load starts only after listView and its empty view exist, because onPostExecute uses
        // both.
        new LoadListTask().execute();
    }

    public class LoadListTask extends BaseAsyncTask<Void, Void, List<Map<String, String>>> {
        @Override
        public List<Map<String, String>> doInBackground(Void... params) {
            try {
                return appContext.forumManager.loadList(moduleId, kind,
                        getIntent().getStringExtra("ARG_SEARCH_QUERY"), getIntent().getStringExtra("ARG_USER_ID"));
            } catch (Exception ex) {
                ErrorLogger.log(ex);
                return null;
            }
        }

        @Override
        public void onPostExecute(List<Map<String, String>> rows) {
            // The activity may have closed during the load. Its views are then left untouched.
            if (isFinishing() || isDestroyed()) {
                return;
            }
            findViewById(R.id.progress).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.forum_list_empty)).setText(rows == null ? R.string.forum_load_failed : R.string.forum_list_empty);
            if (rows != null) {
                // Each row map supplies the "title" and "detail" keys, shown in the two lines of
                // simple_list_item_2.
                listView.setAdapter(new SimpleAdapter(ForumListActivity.this, rows, android.R.layout.simple_list_item_2,
                        new String[]{"title", "detail"}, new int[]{android.R.id.text1, android.R.id.text2}));
            }
        }
    }
}
