package app.feed.io;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;
import com.feed.explorer.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import app.TestSupport;
import app.feed.articles.FeedItemListFragment;
import stubs.WebServer;

@RunWith(RobolectricTestRunner.class)
public class FetchTest {
    private static final String NEWS_FIRST = "Harbour bridge reopens after repairs";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private ApplicationContext app;
    private WebServer web;
    private File feeds;
    private String news;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        feeds = tmp.newFolder("feeds");
        for (File f : new File("stubs/data/feeds").listFiles())
            Files.copy(f.toPath(), new File(feeds, f.getName()).toPath());
        news = new String(Files.readAllBytes(new File(feeds, "news.xml").toPath()), StandardCharsets.UTF_8);
        write("page.xml", "<html><body><p>No feed here</p></body></html>");
        web = WebServer.start(0, tmp.getRoot());
        app = TestSupport.app();
        app.settings.setServerUrl("http://127.0.0.1:" + web.port());
    }

    @After
    public void tearDown() {
        web.stop();
    }

    @Test
    public void previewListsTheItemsOfRssAtomAndRdfDocuments() {
        sync(1L);
        assertEquals(5, app.db.getModuleFeedItems(1L, 100, 0).size());
        String[][] docs = {{"news.xml", NEWS_FIRST, "5"}, {"atom.xml", "Planting bulbs before the frost", "3"},
                {"rdf.xml", "Water supply work on Elm Street", "3"}};
        for (String[] doc : docs) {
            FeedItemListFragment f = open(preview("/feeds/" + doc[0]));
            TestSupport.waitUntil(() -> titles(f).size() == Integer.parseInt(doc[2]));
            assertEquals(doc[1], titles(f).get(0));
            assertEquals(View.GONE, f.getView().findViewById(R.id.empty).getVisibility());
        }
        assertEquals(5, app.db.getModuleFeedItems(1L, 100, 0).size());
    }

    @Test
    public void aLinkWithoutAFeedShowsTheEmptyView() {
        FeedItemListFragment f = open(preview("/feeds/page.xml"));
        TestSupport.waitUntil(() -> f.getView().findViewById(R.id.empty).getVisibility() == View.VISIBLE);
        assertEquals(0, titles(f).size());
    }

    @Test
    public void pullToRefreshStoresNewItemsAndTheBroadcastShowsThem() throws Exception {
        write("news.xml", news.replaceFirst("(?s)<item>.*?</item>", ""));
        FeedItemListFragment f = open(module(1L));
        TestSupport.waitUntil(() -> f.adapter != null);
        f.onRefresh();
        TestSupport.waitUntil(() -> titles(f).size() == 4);

        write("news.xml", news);
        f.onRefresh();
        TestSupport.waitUntil(() -> titles(f).size() == 5);
        assertEquals(NEWS_FIRST, titles(f).get(0));
        assertEquals(5, app.db.getModuleFeedItems(1L, 100, 0).size());
    }

    @Test
    public void anUnchangedFeedStoresNothingTwice() {
        sync(1L);
        int broadcasts = refreshBroadcasts();
        assertEquals(5, app.db.getModuleFeedItems(1L, 100, 0).size());
        sync(1L);
        assertEquals(5, app.db.getModuleFeedItems(1L, 100, 0).size());
        assertEquals(broadcasts, refreshBroadcasts());
    }

    private void sync(long moduleId) {
        app.syncManager.syncModule(moduleId, true);
        TestSupport.waitUntil(() -> app.getSyncState() == 0);
        TestSupport.idle(100);
    }

    private int refreshBroadcasts() {
        int n = 0;
        for (Intent i : shadowOf(app).getBroadcastIntents())
            if (app.refreshAction.equals(i.getAction()))
                n++;
        return n;
    }

    private void write(String name, String text) throws Exception {
        Files.write(new File(feeds, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private FeedItemListFragment open(Bundle args) {
        if (activity == null)
            activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        FeedItemListFragment f = new FeedItemListFragment();
        f.setArguments(args);
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.main_content_frame, f).commitNow();
        return f;
    }

    private static Bundle preview(String link) {
        Bundle b = new Bundle();
        b.putString("DisplayType", "Preview");
        b.putString("PreviewLink", link);
        b.putString("PreviewTitle", "Preview");
        return b;
    }

    private static Bundle module(long id) {
        Bundle b = new Bundle();
        b.putString("DisplayType", "Feed");
        b.putLong("ModuleId", id);
        return b;
    }

    private static List<String> titles(FeedItemListFragment f) {
        List<String> titles = new ArrayList<>();
        if (f.adapter != null && f.adapter.getItems() != null)
            for (FeedItem item : f.adapter.getItems())
                if (item != null)
                    titles.add(item.getTitle());
        return titles;
    }
}
