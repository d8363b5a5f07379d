package com.appyet.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.feed.explorer.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import app.TestSupport;
import app.feed.articles.FeedItemListFragment;
import app.feed.model.FeedGroupData;

@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {
    private static final String DOWNLOADS = "EnclosureLink is not null AND IsDeleted = 0";
    private ApplicationContext app;
    private DatabaseHelper db;
    private FeedItem alpha, bravo, charlie, delta;

    @Before
    public void seed() {
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
        db = app.db;
        alpha = item(1, "Alpha", 3000, false, false);
        bravo = item(1, "Bravo", 1000, false, false);
        charlie = item(1, "Charlie", 2000, true, false);
        delta = item(2, "Delta", 4000, false, true);
        delta.setEnclosureLink("/media/delta.mp3");
        for (FeedItem i : Arrays.asList(alpha, bravo, charlie, delta))
            assertTrue(db.insertFeedItem(i));
    }

    private FeedItem item(long feedId, String title, long date, boolean read, boolean star) {
        FeedItem i = new FeedItem();
        i.setFeed(db.getFeeds().get((int) feedId - 1));
        i.setGuid(title);
        i.setTitle(title);
        i.setPubDate(new Date(date));
        i.setIsRead(read);
        i.setIsStar(star);
        return i;
    }

    private static List<String> titles(List<FeedItem> items) {
        List<String> list = new ArrayList<>();
        for (FeedItem i : items)
            if (i != null)
                list.add(i.getTitle());
        return list;
    }

    @Test
    public void newsTabShowsItsRowsAndHidesRead() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Fragment tab = activity.getSupportFragmentManager().findFragmentById(R.id.main_content_frame);
        TestSupport.waitUntil(() -> tab.getChildFragmentManager().findFragmentById(R.id.module_tab_container) != null);
        FeedItemListFragment list = (FeedItemListFragment) tab.getChildFragmentManager().findFragmentById(R.id.module_tab_container);
        TestSupport.waitUntil(() -> list.adapter != null
                && titles(list.adapter.getItems()).equals(Arrays.asList("Alpha", "Charlie", "Bravo")));
        list.onOptionsItemSelected(new RoboMenuItem(R.id.menu_hide_read));
        TestSupport.waitUntil(() -> titles(list.adapter.getItems()).equals(Arrays.asList("Alpha", "Bravo")));
    }

    @Test
    public void metadataFillsModulesAndFeedsOnce() {
        app.db.fillFromMetadata(app.metadata);
        assertEquals(6, db.getModules().size());
        assertEquals("FeedGroup", db.getModule(3L).getType());
        assertEquals(2, db.getFeeds().size());
        assertEquals("/feeds/podcast.xml", db.getFeeds().get(1).getLink());
        assertFalse(db.insertFeedItem(item(1, "Alpha", 1, false, false)));
    }

    @Test
    public void listsPageSortAndHideRead() {
        assertEquals(Arrays.asList("Delta", "Alpha"), titles(db.getAllFeedItems(2, 0)));
        assertEquals(Arrays.asList("Charlie", "Bravo"), titles(db.getAllFeedItems(2, 2)));
        assertEquals("Podcast", db.getAllFeedItems(1, 0).get(0).getFeed().getTitle());
        app.settings.setSortOrder(1);
        assertEquals(Arrays.asList("Bravo", "Charlie", "Alpha", "Delta"), titles(db.getAllFeedItems(50, 0)));
        app.settings.setSortOrder(2);
        app.settings.setHideRead(true);
        assertEquals(Arrays.asList("Alpha", "Bravo", "Delta"), titles(db.getAllFeedItems(50, 0)));
    }

    @Test
    public void moduleGroupQueryAndDownloadLists() {
        assertEquals(Arrays.asList("Alpha", "Charlie", "Bravo"), titles(db.getModuleFeedItems(1L, 50, 0)));
        FeedGroupData group = new FeedGroupData();
        group.feedIds = Arrays.asList(2L);
        assertEquals(Arrays.asList("Delta"), titles(db.getFeedGroupItems(group, 50, 0)));
        assertEquals(Arrays.asList("Delta"), titles(app.metadataCache.queryFeedItems(db.getModule(4L), 50, 0)));
        List<Long> ids = Arrays.asList(alpha.getFeedItemId(), delta.getFeedItemId());
        assertEquals(Arrays.asList("Delta"), titles(db.getDownloadFeedItems(DOWNLOADS, ids, 50, 0)));
        assertEquals(Arrays.asList("Bravo"), titles(db.searchFeedItems("rav", 50, 0)));
    }

    @Test
    public void markModuleReadCoversGroupFeeds() {
        db.markModuleRead(1L);
        assertEquals(0, db.getUnreadCount(1L));
        assertEquals(1, db.getUnreadCount(3L));
        db.markModuleRead(3L);
        assertTrue(db.reloadFeedItems(Arrays.asList(null, delta)).get(0).getIsRead());
    }

    @Test
    public void deleteAndUndo() {
        assertEquals(2, db.setFeedItemsDeleted(Arrays.asList(null, alpha, bravo), true));
        assertEquals(Arrays.asList("Delta", "Charlie"), titles(db.getAllFeedItems(50, 0)));
        assertEquals(2, db.setFeedItemsDeleted(Arrays.asList(alpha, bravo), false));
        db.setFeedItemDeleted(delta, true);
        assertEquals(Arrays.asList("Alpha", "Charlie", "Bravo"), titles(db.getAllFeedItems(50, 0)));
    }

    @Test
    public void unsubscribeDropsModuleItems() {
        db.setModuleActive(1L, false);
        db.cleanUp();
        assertEquals(Arrays.asList("Delta"), titles(db.getAllFeedItems(50, 0)));
        assertEquals(5, db.getModules().size());
        assertEquals(1, db.getFeeds().size());
    }
}
