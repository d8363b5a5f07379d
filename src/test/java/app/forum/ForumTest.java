/*
 * Checks the forum tab of the main screen against a local WebServer, to which ForumServer adds
 * forum replies read from forum.json. openForum() selects the tab and records the forum module's
 * id. The card helpers read the row labels of the account and forum cards, and tap() clicks a row
 * by its label. Sign-in runs on a ForumSignInActivity built from the intent that the main screen
 * started for a result. Because the form is built separately, its result is handed back with
 * receiveResult.
 */
package app.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static app.TestSupport.app;
import static app.TestSupport.waitUntil;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.*;
import com.appyet.data.Module;
import com.feed.explorer.R;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import stubs.ForumServer;
import stubs.WebServer;

@RunWith(RobolectricTestRunner.class)
public class ForumTest {
    private WebServer server;
    private MainActivity main;
    private long moduleId;

    @Before
    public void startServer() throws Exception {
        server = WebServer.start(0, new File("stubs/data"));
        ForumServer.attach(server, new File("stubs/data/forum.json"));
        // All app requests go to this local server, on the port it reports.
        app().settings.setServerUrl("http://127.0.0.1:" + server.port());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void guestSeesSignInSignUpPeopleAndStatistics() {
        openForum();
        assertEquals("Forum", main.getSupportActionBar().getTitle().toString());
        assertEquals("Account", header(R.id.card_account));
        assertEquals(Arrays.asList("Sign in", "Sign up"), rows(R.id.card_account));
        assertEquals(Arrays.asList("People", "Statistics"), rows(R.id.card_forum));
    }

    @Test
    public void signingInShowsTheUserAndAccountRows() {
        openForum();
        // Passing a wrong password first also checks that the form refuses it before the right one
        // is entered.
        signIn("wrong");
        assertEquals(Arrays.asList("Messages", "Conversations", "Profile", "Sign out"), rows(R.id.card_account));
        assertEquals("alice", header(R.id.card_account));
    }

    @Test
    public void signOutAsksThenClearsTheSession() {
        openForum();
        signIn(null);
        tap("Sign out");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> rows(R.id.card_account).equals(Arrays.asList("Sign in", "Sign up")));
        // Both the stored session cookie of the forum account and the manager's session flag must
        // be cleared.
        assertNull(app().preferences.getMobileSiteSessionCookie(app().forumManager.getForumAccount(moduleId)));
        assertFalse(app().forumManager.isSessionSet());
    }

    @Test
    public void eachRowOpensItsScreenWithTheModuleId() {
        openForum();
        signIn(null);
        Object[][] expected = {{"Messages", ForumMessageActivity.class}, {"Conversations", ForumConversationActivity.class},
                {"Profile", ForumProfileActivity.class}, {"People", ForumPeopleActivity.class}, {"Statistics", ForumStatisticsActivity.class}};
        List<Intent> started = new ArrayList<>();
        for (Object[] row : expected) {
            tap((String) row[0]);
            // getNextStartedActivity takes started intents in order, so each tap is paired with
            // the intent it produced.
            Intent intent = shadowOf(app()).getNextStartedActivity();
            started.add(intent);
            assertEquals(((Class<?>) row[1]).getName(), intent.getComponent().getClassName());
            assertEquals(moduleId, intent.getLongExtra("ARG_MODULE_ID", 0));
        }
        // The first intent, for Messages, is opened to show that the messages screen loads its
        // list.
        assertEquals(Arrays.asList("Lunch on Friday?"), listed(ForumMessageActivity.class, started.get(0)));
    }

    @Test
    public void searchOpensTheForumSearchWithTheQuery() {
        openForum();
        waitUntil(() -> searchItem() != null && searchItem().isVisible());
        searchItem().expandActionView();
        ((SearchView) searchItem().getActionView()).setQuery("podcast", true);
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertEquals(ForumSearchActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("podcast", intent.getStringExtra("ARG_SEARCH_QUERY"));
        assertEquals(Arrays.asList("Podcast feeds not updating"), listed(ForumSearchActivity.class, intent));
    }

    @Test
    public void aServerThatIsDownLeavesTheCardsWithWhatTheAccountHolds() {
        openForum();
        server.stop();
        // The cookie is set after the server stops, so the refresh rebuilds the cards while the
        // account holds a session the server cannot confirm.
        app().preferences.setMobileSiteSessionCookie(app().forumManager.getForumAccount(moduleId), "session=old");
        // The first row view is kept to tell when the refresh has rebuilt the card: the wait ends
        // once a different view object sits in that place.
        View shown = rowViews(R.id.card_account).get(0);
        shadowOf(main).clickMenuItem(R.id.menu_refresh);
        waitUntil(() -> rowViews(R.id.card_account).get(0) != shown);
        // With the server down, the cards fall back to the guest rows despite the cookie.
        assertEquals(Arrays.asList("Sign in", "Sign up"), rows(R.id.card_account));
        assertEquals(Arrays.asList("People", "Statistics"), rows(R.id.card_forum));

        tap("Sign in");
        ForumSignInActivity form = Robolectric.buildActivity(ForumSignInActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        // When the server cannot be reached, the sign-in form shows the load-failed message, not
        // the sign-in-failed one.
        assertEquals(app().getString(R.string.forum_load_failed), refusal(form, "secret"));
    }

    private MenuItem searchItem() {
        return ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_search);
    }

    private void openForum() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (Module module : app().db.getModules()) {
            // If there are several Forum modules, the last one wins; its id is what the row
            // intents must carry.
            if (module.getType().equals("Forum")) {
                moduleId = module.getModuleId();
            }
        }
        TabLayout tabs = main.findViewById(R.id.home_tab_pager_tab);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // The tab label starts with the module name and may carry a count, so it is matched by
            // prefix.
            if (tabs.getTabAt(i).getText().toString().startsWith("Forum")) {
                tabs.getTabAt(i).select();
            }
        }
        // A visible forum card means the tab's content is loaded and its rows can be read.
        waitUntil(() -> main.findViewById(R.id.card_forum) != null
                && main.findViewById(R.id.card_forum).getVisibility() == View.VISIBLE);
    }

    private void signIn(String wrongPassword) {
        tap("Sign in");
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        ForumSignInActivity form = Robolectric.buildActivity(ForumSignInActivity.class, intent).setup().get();
        ((EditText) form.findViewById(R.id.forum_user_name)).setText("alice");
        if (wrongPassword != null) {
            assertEquals(app().getString(R.string.forum_sign_in_failed), refusal(form, wrongPassword));
        }
        ((EditText) form.findViewById(R.id.forum_password)).setText("secret");
        form.findViewById(R.id.forum_sign_in_submit).performClick();
        // The form finishes only on success, and RESULT_OK is then passed to the main screen as
        // the answer to its request.
        waitUntil(form::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, null);
        // Waiting for the Sign out row confirms the account card was rebuilt for the signed-in
        // user.
        waitUntil(() -> rows(R.id.card_account).contains("Sign out"));
    }

    /** Submits the form and returns the error it shows; the form stays open. */
    private String refusal(ForumSignInActivity form, String password) {
        ((EditText) form.findViewById(R.id.forum_password)).setText(password);
        form.findViewById(R.id.forum_sign_in_submit).performClick();
        waitUntil(() -> form.error.getVisibility() == View.VISIBLE);
        assertFalse(form.isFinishing());
        return form.error.getText().toString();
    }

    private List<String> listed(Class<? extends Activity> type, Intent intent) {
        Activity screen = Robolectric.buildActivity(type, intent).setup().get();
        ListView list = screen.findViewById(R.id.forum_list);
        // Rows are read only once an adapter is set, each as a map whose title entry gives the
        // label.
        waitUntil(() -> list.getAdapter() != null);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            titles.add(((Map<?, ?>) list.getItemAtPosition(i)).get("title").toString());
        }
        return titles;
    }

    private String header(int cardId) {
        return ((TextView) main.findViewById(cardId).findViewById(R.id.card_header_title)).getText().toString();
    }

    private List<View> rowViews(int cardId) {
        ViewGroup card = main.findViewById(cardId);
        // The card's last child is taken as the row container; when it is absent, getChildAt
        // yields null and the card counts as having no rows.
        ViewGroup list = (ViewGroup) card.getChildAt(card.getChildCount() - 1);
        List<View> views = new ArrayList<>();
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            views.add(list.getChildAt(i));
        }
        return views;
    }

    private List<String> rows(int cardId) {
        List<String> labels = new ArrayList<>();
        for (View row : rowViews(cardId)) {
            labels.add(((TextView) row.findViewById(R.id.row_label)).getText().toString());
        }
        return labels;
    }

    private void tap(String label) {
        // Each card that holds the label gets a click on its first matching row.
        for (int card : new int[]{R.id.card_account, R.id.card_forum}) {
            if (rows(card).contains(label)) {
                rowViews(card).get(rows(card).indexOf(label)).performClick();
            }
        }
    }
}
