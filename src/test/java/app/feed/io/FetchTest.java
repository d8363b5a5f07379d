/*
 * Runs the app against a local WebServer that serves copies of the stub feeds from a temporary
 * folder, so a test can rewrite a feed between requests. Links opened with a VIEW intent go
 * through view(), which waits for the preview list bound to that link. sync() and onRefresh()
 * store items instead, and the tests compare unread counts, stored items and refresh broadcasts
 * before and after.
 */
package app.feed.io;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static app.TestSupport.titles;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.feed.explorer.R;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.TestSupport;
import app.feed.articles.FeedItemListFragment;
import stubs.WebServer;

@RunWith(RobolectricTestRunner.class)
public class FetchTest {
    /**
     * Title of the first item in news.xml, the item that the pull-to-refresh test removes and then
     * restores.
     */
    private static final String NEWS_FIRST = "Harbour bridge reopens after repairs";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private ApplicationContext app;
    private WebServer web;
    private File feeds;
    private String news;
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        feeds = tmp.newFolder("feeds");
        // The stub feeds are copied so tests can overwrite them in the temporary folder, and news
        // keeps the full news.xml text for restoring it.
        for (File f : new File("stubs/data/feeds").listFiles())
            Files.copy(f.toPath(), new File(feeds, f.getName()).toPath());
        news = new String(Files.readAllBytes(new File(feeds, "news.xml").toPath()), StandardCharsets.UTF_8);
        write("page.xml", "<html><body><p>No feed here</p></body></html>");
        // The server serves the temporary root, so feeds/x.xml there answers /feeds/x.xml, and its
        // port goes into the app's server URL.
        web = WebServer.start(0, tmp.getRoot());
        app = TestSupport.app();
        app.settings.setServerUrl("http://127.0.0.1:" + web.port());
    }

    @After
    public void tearDown() {
        web.stop();
    }

    @Test
    public void aFeedLinkOpenedWithTheAppPreviewsRssAtomAndRdfAndWritesNothing() {
        sync(1L);
        assertEquals(5, app.db.getUnreadCount(1L));
        // Each row holds the file, its first title, its item count and the title handed in the
        // intent; with no title, the action bar shows the full link instead.
        String[][] docs = {{"news.xml", NEWS_FIRST, "5", "Local news"}, {"atom.xml", "Planting bulbs before the frost", "3", null},
                {"rdf.xml", "Water supply work on Elm Street", "3", null}};
        FeedItemListFragment f = null;
        for (String[] doc : docs) {
            // f keeps the last preview, the RDF list, for the reader check after the loop.
            FeedItemListFragment list = f = view("/feeds/" + doc[0], doc[3]);
            TestSupport.waitUntil(() -> titles(list).size() == Integer.parseInt(doc[2]));
            assertEquals(doc[1], titles(list).get(0));
            assertEquals(View.GONE, list.getView().findViewById(R.id.empty).getVisibility());
            assertEquals(doc[3] != null ? doc[3] : app.settings.getServerUrl() + "/feeds/" + doc[0],
                    controller.get().getSupportActionBar().getTitle().toString());
        }
        // The second preview item has id 1, as a stored article does: opening it shows it and marks nothing read.
        int position = f.adapter.getItems().indexOf(f.adapter.getItems().stream().filter(i -> i != null && i.getFeedItemId() == 1).findFirst().get());
        f.recyclerView.findViewHolderForAdapterPosition(position).itemView.performClick();
        TestSupport.idle(100);
        assertEquals(titles(f).get(1), ((TextView) controller.get().findViewById(R.id.reader_title)).getText().toString());
        // Unread count and stored items stay at five after both the preview and the reader, so
        // neither one wrote to the database.
        assertEquals(5, app.db.getUnreadCount(1L));
        assertEquals(5, app.db.getModuleFeedItems(1L, 100, 0).size());
    }

    @Test
    public void aLinkWithoutAFeedShowsTheEmptyView() {
        FeedItemListFragment f = view("/feeds/page.xml", null);
        TestSupport.waitUntil(() -> f.getView().findViewById(R.id.empty).getVisibility() == View.VISIBLE);
        assertEquals(0, titles(f).size());
    }

    @Test
    public void pullToRefreshStoresNewItemsAndTheBroadcastShowsAndCountsThem() throws Exception {
        // The (?s) flag lets the dot cross line breaks, and the lazy .*? stops at the first
        // closing tag, so only the first item is removed and 4 remain.
        write("news.xml", news.replaceFirst("(?s)<item>.*?</item>", ""));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        TestSupport.waitUntil(() -> controller.get().currentFragment instanceof FeedItemListFragment list && list.adapter != null);
        FeedItemListFragment f = (FeedItemListFragment) controller.get().currentFragment;
        f.onRefresh();
        TestSupport.waitUntil(() -> titles(f).size() == 4);

        write("news.xml", news);
        f.onRefresh();
        TestSupport.waitUntil(() -> titles(f).size() == 5);
        assertEquals(NEWS_FIRST, titles(f).get(0));
        assertEquals(5, app.db.getModuleFeedItems(1L, 100, 0).size());
        TabLayout tabs = controller.get().findViewById(R.id.home_tab_pager_tab);
        // The tab label counts the 5 unread items that the refresh stored.
        assertEquals("News (5)", tabs.getTabAt(0).getText().toString());
    }

    @Test
    public void anUnchangedFeedStoresNothingTwice() {
        sync(1L);
        int broadcasts = refreshBroadcasts();
        assertEquals(5, app.db.getModuleFeedItems(1L, 100, 0).size());
        sync(1L);
        assertEquals(5, app.db.getModuleFeedItems(1L, 100, 0).size());
        // A second sync of an unchanged feed stores no duplicates and sends no further refresh
        // broadcast.
        assertEquals(broadcasts, refreshBroadcasts());
    }

    private void sync(long moduleId) {
        // Waits for the sync state to return to 0, then idles so that work posted after the sync
        // runs before the test checks anything.
        app.syncManager.syncModule(moduleId, true);
        TestSupport.waitUntil(() -> app.getSyncState() == 0);
        TestSupport.idle(100);
    }

    private int refreshBroadcasts() {
        int n = 0;
        // Counts every refresh broadcast sent so far, so callers compare two counts rather than an
        // absolute number.
        for (Intent i : shadowOf(app).getBroadcastIntents())
            if (app.refreshAction.equals(i.getAction()))
                n++;
        return n;
    }

    private void write(String name, String text) throws Exception {
        Files.write(new File(feeds, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** Opens the link with the app, as a browser or another app hands it on. */
    private FeedItemListFragment view(String path, String title) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(app.settings.getServerUrl() + path)).putExtra(Intent.EXTRA_TITLE, title);
        if (controller == null)
            controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        else
            controller.newIntent(intent);
        // Matching PreviewLink against the intent's data keeps the previous preview fragment from
        // being taken for the new one.
        TestSupport.waitUntil(() -> controller.get().currentFragment instanceof FeedItemListFragment list
                && intent.getDataString().equals(list.getArguments().getString("PreviewLink")));
        return (FeedItemListFragment) controller.get().currentFragment;
    }
}
